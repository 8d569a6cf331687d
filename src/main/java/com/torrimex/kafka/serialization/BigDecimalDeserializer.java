package com.torrimex.kafka.serialization;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.kafka.common.serialization.Deserializer;

public class BigDecimalDeserializer implements Deserializer<BigDecimal> {

    @Override
    public BigDecimal deserialize(String topic, byte[] data) {
        return new BigDecimal(new BigInteger(data));
    }

}
