/*
 * Encodes a java.sql.Time as an eight-byte epoch-millisecond long, and also offers a static
 * decoder for that same format.
 */
package com.torrimex.kafka.serialization;

import java.sql.Time;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.Serializer;

public class TimeSerializer implements Serializer<Time> {

    @Override
    public byte[] serialize(String topic, Time data) {
        if (data == null) {
            return null;
        }
        return Serdes.Long().serializer().serialize(null, data.getTime());
    }

    /**
     * Decodes the same eight-byte form as TimeDeserializer without needing a Deserializer
     * instance.
     */
    public static Time deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        long millis = Serdes.Long().deserializer().deserialize(null, data);
        return new Time(millis);
    }

}
