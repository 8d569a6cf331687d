/*
 * Reads a Boolean from a Kafka payload: null stays null, and any nonzero first byte is true.
 */
package com.torrimex.kafka.serialization;

import org.apache.kafka.common.serialization.Deserializer;

public class BooleanDeserializer implements Deserializer<Boolean> {

    @Override
    public Boolean deserialize(String topic, byte[] data) {
        if (data == null) {
            return null;
        }
        // Bytes after the first are ignored, and an empty array throws.
        return data[0] != 0;
    }

}
