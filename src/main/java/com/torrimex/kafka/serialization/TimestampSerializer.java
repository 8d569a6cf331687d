/*
 * Encodes a java.sql.Timestamp as an eight-byte epoch-millisecond long for Kafka, and turns null
 * into a null payload.
 */
package com.torrimex.kafka.serialization;

import java.sql.Timestamp;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.Serializer;

public class TimestampSerializer implements Serializer<Timestamp> {

    @Override
    public byte[] serialize(String topic, Timestamp data) {
        if (data == null) {
            return null;
        }
        // getTime keeps only whole milliseconds, so any nanoseconds below a millisecond are lost
        // on the round trip.
        long millis = data.getTime();
        return Serdes.Long().serializer().serialize(null, millis);
    }

}
