/*
 * Abstract holder for a request URL passed to the constructor, plus a byte array, stream and long
 * value read back through accessors. a(byte[]) sets the public flag f_2 from response bytes.
 */
package com.igexin.push.f.a;

import com.igexin.a.a.d.a_2;

import java.io.InputStream;

public abstract class b extends a_2
{
  byte[] c;
  InputStream d;
  long e_5;
  public boolean f_2;
  String b;

  public b(String url){
	this.b = url;
  }

  public void a(Exception e){
  }

  public void a(byte[] result){
	// Reset first, so a response that fails the check always leaves f_2 false; it becomes true
	// only with at least 7 bytes and fixed values at indexes 5 and 6.
	this.f_2 = false;
	if ((result != null) && (result.length >= 7) &&
      (result[5] == 111) && (result[6] == 107))
      this.f_2 = true;
  }

  public void b(byte[] data)
  {
    this.c = data;
  }

  public String c(){
	return this.b;
  }

  public byte[] d(){
	return this.c;
  }

  public InputStream e(){
	return this.d;
  }

  public long f(){
	return this.e_5;
  }
}
