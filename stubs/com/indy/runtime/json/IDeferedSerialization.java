package com.indy.runtime.json;

/**
 * Stand-in for the xDI runtime's marker of a value serialized late (the engine is the host, not rebuilt here).
 */
public interface IDeferedSerialization {
}
