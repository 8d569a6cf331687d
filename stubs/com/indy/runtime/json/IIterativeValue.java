package com.indy.runtime.json;

/**
 * Stand-in for the xDI runtime's marker of a value read by iterating (the engine is the host, not rebuilt here).
 */
public interface IIterativeValue {
}
