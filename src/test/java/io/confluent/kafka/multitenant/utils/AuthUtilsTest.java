/*
 * Checks tryParseEventsSequenceId on a bare record with at most one header: decimal text parses,
 * and an absent header or non-numeric text gives null.
 */
package io.confluent.kafka.multitenant.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;

class AuthUtilsTest {

  private static Long parse(String header) {
    ConsumerRecord<String, String> record = new ConsumerRecord<>("t", 0, 0L, "k", "v");
    if (header != null) {
      // getBytes uses the platform charset, which encodes these ASCII digits the same as UTF-8.
      record.headers().add(AuthUtils.EVENTS_SEQUENCE_ID_HEADER, header.getBytes());
    }
    return AuthUtils.tryParseEventsSequenceId(record);
  }

  @Test
  void sequenceIdIsDecimalTextOrNull() {
    assertEquals(42L, parse("42"));
    assertNull(parse(null));
    assertNull(parse("4x2"));
  }
}
