/*
 * Rebuilds a java.sql.Date from the eight-byte long written by DateSerializer, which holds epoch
 * milliseconds.
 */
package com.torrimex.kafka.serialization;

import java.sql.Date;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serdes;

public class DateDeserializer implements Deserializer<Date> {

    @Override
    public Date deserialize(String topic, byte[] data) {
        if (data == null) {
            return null;
        }
        // Kafka's long deserializer rejects any array that is not exactly eight bytes.
        long millis = Serdes.Long().deserializer().deserialize(null, data);
        return new Date(millis);
    }

}
