// Stand-in for the firmware-update library com.jieli.jl_bt_ota (stubs/jieli): a bean that reads
// itself from, and writes itself to, the device's bytes.
package com.jieli.jl_bt_ota.interfaces.command;

public interface IDataOp {
  /** Reads the fields from data; the bytes used. */
  int parse(byte[] data);

  /** The fields as the device's bytes. */
  byte[] toData();
}
