/*
 * Writes a BigDecimal as a four-byte big-endian scale then its two's-complement unscaled bytes,
 * matching the deserializer's layout.
 */
package com.torrimex.kafka.serialization;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.apache.kafka.common.serialization.Serializer;

public class BigDecimalSerializer implements Serializer<BigDecimal> {

    @Override
    public byte[] serialize(String topic, BigDecimal data) {
        if (data == null) {
            return null;
        }
        byte[] unscaled = data.unscaledValue().toByteArray();
        // 123.45 becomes scale 2 then bytes of 12345.
        return ByteBuffer.allocate(Integer.BYTES + unscaled.length).putInt(data.scale()).put(unscaled).array();
    }

}
