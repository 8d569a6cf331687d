/*
 * Rebuilds a BigDecimal: the first four bytes give a big-endian scale, the rest the
 * two's-complement unscaled value.
 */
package com.torrimex.kafka.serialization;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.apache.kafka.common.serialization.Deserializer;

public class BigDecimalDeserializer implements Deserializer<BigDecimal> {

    @Override
    public BigDecimal deserialize(String topic, byte[] data) {
        if (data == null) {
            return null;
        }
        // Scale 2 with unscaled 12345 yields 123.45.
        return new BigDecimal(new BigInteger(data, Integer.BYTES, data.length - Integer.BYTES), ByteBuffer.wrap(data).getInt());
    }

}
