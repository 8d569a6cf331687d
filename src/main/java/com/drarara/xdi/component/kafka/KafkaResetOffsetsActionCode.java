/*
 * Runs a consumer group offset reset as an engine action built on KafkaAdminClient.
 * prepareSimpleExecuteCode must run first: it reads the parameters, resolves the server properties
 * text through the secret service, rejects an empty group name, and splits the comma lists into
 * topic and partition lists. executeSimpleCode loads those properties, performs the reset and
 * publishes the resulting offsets as UPDATED_OFFSETS.
 */
package com.drarara.xdi.component.kafka;

import com.indy.engine.action.common.ActionCodeTypeI;
import com.indy.engine.action.common.SecretValueImpl;
import com.indy.engine.core.UtilsService;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.logging.log4j.LogManager;

public class KafkaResetOffsetsActionCode extends ActionCodeTypeI {

  String resetMode;
  Long shiftBy;
  String partitionsIdsList;
  String serverProperties;
  String topicNamesList;
  String consumerGroupName;

  List<Integer> partitionsIds;
  List<String> topicNames;

  // Secret service resolver method
  UnaryOperator<String> resolveExtValue = (String rawValue) -> {
    try {
      final SecretValueImpl secretVal = new SecretValueImpl(rawValue,
          UtilsService.getSecretService()::decryptString,
          UtilsService.getSecretService()::encryptString);
      return secretVal.resolveStringSecretValue();
    } catch (final Exception e) {
      // A UnaryOperator cannot throw checked exceptions, so any failure while resolving the secret
      // is rethrown unchecked.
      throw new IllegalArgumentException(e);
    }
  };

  public KafkaResetOffsetsActionCode() {
    super(KafkaResetOffsetsActionCode.class.getName(), true);
    this.actionClassName = KafkaResetOffsetsActionCode.class.getName();
    this.logger = LogManager.getLogger(this.getClass());
  }

  @Override
  public int prepareSimpleExecuteCode() throws EngineExceptionI {

    resetMode = getLocalStringParameter(Constants.RESET_MODE, Constants.RESET_MODE_TO_EARLIEST);
    shiftBy = getLocalLongParameter(Constants.SHIFT_BY, Constants.SHIFT_BY_DEFAULT);
    partitionsIdsList = getLocalStringParameter(Constants.PARTITION_ID, "");
    consumerGroupName = getLocalStringParameter(Constants.CONSUMER_GROUP_NAME, "");
    topicNamesList = getLocalStringParameter(Constants.TOPIC_NAME, "");
    // Backslashes are doubled because Properties.load treats a backslash as an escape, so a value
    // such as C:\certs survives loading as written.
    serverProperties = resolveExtValue.apply(
        getLocalStringParameter(Constants.SERVER_PROPERTIES, "").replace("\\", "\\\\"));

    if (consumerGroupName.isEmpty()) {
      throw new EngineExceptionI(Messages.getString("KafkaResetOffsetsAction.0"));
    }

    partitionsIds = new ArrayList<>();
    // An empty parameter leaves an empty list, which resetOffsets reads as all partitions; " 1, 2"
    // becomes [1, 2], and a non-numeric entry throws NumberFormatException.
    if (!partitionsIdsList.equals("")) {
      partitionsIds = Arrays.asList(partitionsIdsList.split(","))
          .stream()
          .map(s -> Integer.valueOf(s.strip()))
          .collect(Collectors.toList());
    }

    topicNames = new ArrayList<>();
    // Same splitting for topics; an empty list means every topic the group has committed offsets
    // for.
    if (!topicNamesList.equals("")) {
      topicNames = Arrays.asList(topicNamesList.split(","))
          .stream()
          .map(String::strip)
          .collect(Collectors.toList());
    }

    return 0;
  }

  @Override
  public int executeSimpleCode() throws EngineExceptionI {
    final Properties props = new Properties();
    try {
      // A load failure only logs a warning, so the client is still built from whatever properties
      // were read.
      props.load(new ByteArrayInputStream(serverProperties.getBytes()));
    } catch (final IOException e) {
      logger.warn(Messages.getString("KafkaResetOffsetsAction.2"), e);
    }

    // try-with-resources closes the admin client even when the reset throws.
    try (KafkaAdminClient client = new KafkaAdminClient(props);) {
      final Map<TopicPartition, OffsetAndMetadata> updatedOffsets =
          client.resetOffsets(consumerGroupName, topicNames, partitionsIds, resetMode, shiftBy);
      // Only the numeric offsets are published and metadata is dropped; e.g. "{orders-0=70,
      // orders-1=12}", in no fixed order.
      publishVariable("UPDATED_OFFSETS",
          updatedOffsets.entrySet().stream().collect(
              Collectors.toMap(
                  Map.Entry::getKey,
                  entry -> entry.getValue().offset()))
              .toString());
    }
    return 0;

  }
}
