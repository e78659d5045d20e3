package app.random

import java.util.Random

/**
 * A random source which uses JDK's implementation.
 */
public abstract class RandomSource : RandomProvider() {
    /**
     * Each call may return a new or shared java.util.Random, depending on the subclass.
     */
    public abstract fun random(): Random
}
