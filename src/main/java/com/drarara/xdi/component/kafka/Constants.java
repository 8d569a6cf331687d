/*
 * Holds string constants for the Kafka component: the three reset-mode values and setting keys for
 * shift amount, partition, topic, consumer group and server properties.
 */
package com.drarara.xdi.component.kafka;

public class Constants {
  /**
   * Key constants are protected, so only this package and subclasses see them, while the
   * reset-mode values are public.
   */
  protected static final String RESET_MODE = "RESET_MODE";

  public static final String RESET_MODE_TO_EARLIEST = "To Earliest";
  public static final String RESET_MODE_TO_LATEST = "To Latest";
  public static final String RESET_MODE_SHIFT_BY = "Shift By";
  protected static final String SHIFT_BY = "SHIFT_BY";
  /**
   * The private constructor blocks instantiation, since every member is static.
   */
  private Constants() {}
  protected static final Long SHIFT_BY_DEFAULT = 0L;
  protected static final String PARTITION_ID = "PARTITION_ID";
  protected static final String TOPIC_NAME = "TOPIC_NAME";
  protected static final String CONSUMER_GROUP_NAME = "CONSUMER_GROUP_NAME";
  protected static final String SERVER_PROPERTIES = "SERVER_PROPERTIES";
}
