// Stand-in for the firmware-update library com.jieli.jl_bt_ota: an error with its codes.
package com.jieli.jl_bt_ota.model.base;

public class BaseError {
  private final int code;
  private final int subCode;
  private final String message;
  private int opCode;
  private int cmdSn;

  public BaseError(int code, int subCode, String message) {
    this.code = code;
    this.subCode = subCode;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public int getSubCode() {
    return subCode;
  }

  public String getMessage() {
    return message;
  }

  public int getOpCode() {
    return opCode;
  }

  public BaseError setOpCode(int opCode) {
    this.opCode = opCode;
    return this;
  }

  public BaseError setCmdSn(int cmdSn) {
    this.cmdSn = cmdSn;
    return this;
  }

  @Override
  public String toString() {
    return "BaseError{code=" + code + ", subCode=" + subCode + ", opCode=" + opCode + ", sn=" + cmdSn
        + ", message=" + message + "}";
  }
}
