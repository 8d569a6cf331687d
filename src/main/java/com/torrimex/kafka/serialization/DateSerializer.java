/*
 * Writes a java.sql.Date as its epoch milliseconds, using Kafka's eight-byte big-endian long form.
 */
package com.torrimex.kafka.serialization;

import java.sql.Date;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.Serializer;

public class DateSerializer implements Serializer<Date> {

    @Override
    public byte[] serialize(String topic, Date data) {
        if (data == null) {
            return null;
        }
        // The topic argument is passed as null because the long serializer ignores it.
        return Serdes.Long().serializer().serialize(null, data.getTime());
    }

}
