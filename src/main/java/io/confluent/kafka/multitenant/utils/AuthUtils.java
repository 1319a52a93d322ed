/*
 * Reads a record's sequence id from the sequence_id header, where it is kept as UTF-8 decimal
 * text, and reduces every unreadable case to null so callers test only one value.
 */
package io.confluent.kafka.multitenant.utils;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;

public class AuthUtils {

  public static final String EVENTS_SEQUENCE_ID_HEADER = "sequence_id";

  /**
   * The record's sequence id, written as decimal text in its header, or null when the header is
   * missing or not a number.
   */
  public static Long tryParseEventsSequenceId(ConsumerRecord<?, ?> record) {
    // When a record carries the header more than once, the one added last wins.
    Header header = record.headers().lastHeader(EVENTS_SEQUENCE_ID_HEADER);
    if (header == null || header.value() == null) {
      return null;
    }
    try {
      // Trimming lets " 42\n" parse as 42; a value beyond the long range also throws
      // NumberFormatException and so gives null.
      return Long.parseLong(new String(header.value(), StandardCharsets.UTF_8).trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
