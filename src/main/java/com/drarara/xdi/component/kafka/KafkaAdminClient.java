/*
 * Moves a consumer group's committed offsets through the Kafka admin API. resetOffsets reads the
 * group's current committed offsets and narrows them to the requested topics and partitions. It
 * then computes new offsets by mode: the broker's earliest or latest offset, or the current offset
 * shifted by a delta. It commits those offsets and returns exactly what it committed. The admin
 * client is created in the constructor and released by close.
 */
package com.drarara.xdi.component.kafka;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

public class KafkaAdminClient implements AutoCloseable {
  AdminClient client;

  public KafkaAdminClient(Properties properties) {
    this.client = AdminClient.create(properties);
  }

  public Map<TopicPartition, OffsetAndMetadata> resetOffsets(String consumerGroupName,
      List<String> topicNames, List<Integer> partitionsIds, String resetMode, Long shiftBy)
      throws EngineExceptionI {

    try {
      // Currently for a Group, find the concerned partitions and topic, where offsets are to be
      // changed
      final Map<TopicPartition, OffsetAndMetadata> newOffsets = new HashMap<>();
      // Only partitions that already have a committed offset for the group are considered, and an
      // empty topic or partition list means no filter on that dimension; e.g. topics [a] with
      // partitions [] keeps every committed partition of topic a.
      final Map<TopicPartition, OffsetAndMetadata> currentOffsets =
          client.listConsumerGroupOffsets(consumerGroupName)
              .partitionsToOffsetAndMetadata(consumerGroupName).get().entrySet().stream()
              .filter(entry -> topicNames.isEmpty() || topicNames.contains(entry.getKey().topic()))
              .filter(entry -> {
                if (partitionsIds.isEmpty()) {
                  return true;
                }
                return partitionsIds.contains(entry.getKey().partition());
              }).collect(
                  Collectors.toMap(
                      Map.Entry::getKey,
                      Map.Entry::getValue));

      // Get info of latest and earliest offsets info for the concerned topics and partitions
      final Map<TopicPartition, OffsetSpec> topicPartitionOffsets = new HashMap<>();

      switch (resetMode) {
        case Constants.RESET_MODE_TO_EARLIEST:
          getNewOffsetsWithSpecification(newOffsets, currentOffsets, client, topicPartitionOffsets,
              OffsetSpec.earliest());
          break;
        case Constants.RESET_MODE_TO_LATEST:
          getNewOffsetsWithSpecification(newOffsets, currentOffsets, client, topicPartitionOffsets,
              OffsetSpec.latest());
          break;
        case Constants.RESET_MODE_SHIFT_BY:
          for (final Map.Entry<TopicPartition, OffsetAndMetadata> entry : currentOffsets.entrySet()) {
            // The delta may be negative and the result is used as is; e.g. committed 100 with
            // shiftBy -30 gives 70, and the existing metadata is kept.
            final Long newOffset = entry.getValue().offset() + shiftBy;
            newOffsets.put(entry.getKey(), new OffsetAndMetadata(newOffset, entry.getValue().metadata()));
          }
          break;
        default:
          // Any other reset mode resets to the earliest offsets
          getNewOffsetsWithSpecification(newOffsets, currentOffsets, client, topicPartitionOffsets,
              OffsetSpec.earliest());
      }

      // Blocks until the broker has applied every partition's new offset, so the returned map
      // reflects a completed commit.
      client.alterConsumerGroupOffsets(consumerGroupName, newOffsets).all().get();
      return newOffsets;
    } catch (final InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers further up can still see that the
      // thread was interrupted.
      Thread.currentThread().interrupt();
      throw new EngineExceptionI(String.format(Messages.getString("KafkaResetOffsetsAction.1"), e));
    } catch (final Exception e) {
      throw new EngineExceptionI(String.format(Messages.getString("KafkaResetOffsetsAction.1"), e));
    }

  }

  @Override
  public void close() {
    if (client != null) {
      client.close();
    }
  }

  /**
   * Fills newOffsets with the broker's offset for the given spec for each partition in
   * currentOffsets, keeping each partition's existing metadata; topicPartitionOffsets arrives
   * empty and is filled here as the request map.
   */
  private void getNewOffsetsWithSpecification(Map<TopicPartition, OffsetAndMetadata> newOffsets,
      Map<TopicPartition, OffsetAndMetadata> currentOffsets,
      AdminClient client,
      Map<TopicPartition, OffsetSpec> topicPartitionOffsets,
      OffsetSpec specification) throws InterruptedException, ExecutionException {
    for (final Map.Entry<TopicPartition, OffsetAndMetadata> entry : currentOffsets.entrySet()) {
      topicPartitionOffsets.put(entry.getKey(), specification);
    }
    // Makes one listOffsets request for all partitions and waits for it; the answered partitions
    // are the requested ones, all keys of currentOffsets, so the metadata lookup finds an entry.
    client.listOffsets(topicPartitionOffsets).all().get().
        forEach((topicPartition, listOffsetResult) -> newOffsets.put(topicPartition, new OffsetAndMetadata(listOffsetResult.offset(),
            currentOffsets.get(topicPartition).metadata())));
  }
}
