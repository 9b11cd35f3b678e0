// Stand-in for an obfuscated base class of the GeTui push SDK (com.igexin, not served here):
// the abstract base of com.igexin.push.f.a.b, which brings all of its own members.
package com.igexin.a.a.d;

public abstract class a_2 {

    public a_2() {
    }
}
