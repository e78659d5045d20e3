package bridge;

/** The controller of a web view's script bridge. */
public class BridgeController {
}
