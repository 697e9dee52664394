/*
 * Encodes a packet as a fixed 154-byte array, with name, id, version and extra in that order.
 */
package com.obvovik.jsapi.packet;

import com.obvovik.utils.CodecUtils;

import java.io.ByteArrayOutputStream;

public class Packet implements Packable {
  public String name = "";// 名称
  public String id = "";// 编号
  public int version = 1;// 版本
  public String extra = "";// 附加信息

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public byte[] toBytes() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] byName = name.getBytes();
    byte[] byId = id.getBytes();
    byte[] byExtra = extra.getBytes();

    // 每个字符串字段固定占 50 字节
    byte[] bytesName = new byte[50];
    byte[] bytesId = new byte[50];
    byte[] bytesExtra = new byte[50];
    // Each string, encoded in the platform default charset, must fit in 50 bytes; a longer one
    // makes arraycopy throw, and a shorter one is padded with zeros, so "abc" takes 3 bytes plus
    // 47 zeros.
    System.arraycopy(byName, 0, bytesName, 0, byName.length);
    System.arraycopy(byId, 0, bytesId, 0, byId.length);
    System.arraycopy(byExtra, 0, bytesExtra, 0, byExtra.length);

    out.write(bytesName, 0, 50);
    out.write(bytesId, 0, 50);
    // Version takes 4 bytes, giving 50 + 50 + 4 + 50 = 154.
    out.write(CodecUtils.intToBytes(version), 0, 4);
    out.write(bytesExtra, 0, 50);

    return out.toByteArray();
  }

}
