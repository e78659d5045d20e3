/*
 * Interface whose only member is Value, a nested holder of one final double.
 */
package geometry;

public interface Geometry {

    public static final class Value {

        public final double value;

        public Value(double value) {
            this.value = value;
        }

    }

}
