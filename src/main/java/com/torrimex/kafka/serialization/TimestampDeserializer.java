/*
 * Turns the eight-byte epoch-millisecond long written by TimestampSerializer back into a
 * java.sql.Timestamp, and keeps null as null.
 */
package com.torrimex.kafka.serialization;

import java.sql.Timestamp;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serdes;

public class TimestampDeserializer implements Deserializer<Timestamp> {

    @Override
    public Timestamp deserialize(String topic, byte[] data) {
        if (data == null) {
            return null;
        }
        // Kafka's long deserializer throws unless the array is exactly eight bytes.
        long millis = Serdes.Long().deserializer().deserialize(null, data);
        return new Timestamp(millis);
    }

}
