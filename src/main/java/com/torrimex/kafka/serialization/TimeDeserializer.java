/*
 * Rebuilds a java.sql.Time from the eight-byte epoch-millisecond long that TimeSerializer writes,
 * and keeps null as null.
 */
package com.torrimex.kafka.serialization;

import java.sql.Time;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serdes;

public class TimeDeserializer implements Deserializer<Time> {

    @Override
    public Time deserialize(String topic, byte[] data) {
        if (data == null) {
            return null;
        }
        // A payload that is not exactly eight bytes makes Kafka's long deserializer throw.
        long millis = Serdes.Long().deserializer().deserialize(null, data);
        return new Time(millis);
    }
}
