// Stand-in for Flutter's StandardMessageCodec: it carries what the real codec carries (null, Boolean,
// Integer, Long, Double, String, byte[], int[], long[], double[], float[], List, Map) and refuses
// anything else with IllegalArgumentException, as the real one does. A value is copied on its way, as
// encoding and decoding would; numbers come out as the Dart side gives them back (int when it fits).
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandardMessageCodec {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

  public Object copy(Object value) {
    if (value == null || value instanceof Boolean || value instanceof String || value instanceof Double
        || value instanceof Integer) {
      return value;
    }
    if (value instanceof Long) {
      long l = (Long) value;
      return l == (int) l ? (Object) (int) l : value;
    }
    if (value instanceof Short || value instanceof Byte) {
      return ((Number) value).intValue();
    }
    if (value instanceof Float) {
      return ((Float) value).doubleValue();
    }
    // Flutter's codec writes a BigInteger as a hexadecimal string; this gives decimal digits.
    if (value instanceof java.math.BigInteger) {
      return value.toString();
    }
    if (value instanceof byte[]) return ((byte[]) value).clone();
    if (value instanceof int[]) return ((int[]) value).clone();
    if (value instanceof long[]) return ((long[]) value).clone();
    if (value instanceof double[]) return ((double[]) value).clone();
    if (value instanceof float[]) return ((float[]) value).clone();
    if (value instanceof List) {
      List<Object> out = new ArrayList<>();
      for (Object item : (List<?>) value) out.add(copy(item));
      return out;
    }
    if (value instanceof Map) {
      Map<Object, Object> out = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put(copy(e.getKey()), copy(e.getValue()));
      return out;
    }
    throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
  }
}
