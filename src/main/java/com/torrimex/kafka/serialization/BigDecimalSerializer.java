package com.torrimex.kafka.serialization;

import java.math.BigDecimal;

import org.apache.kafka.common.serialization.Serializer;

public class BigDecimalSerializer implements Serializer<BigDecimal> {

    @Override
    public byte[] serialize(String topic, BigDecimal data) {
        return data.unscaledValue().toByteArray();
    }

}
