/*
 * Marker type for a queue message, with no methods of its own.
 */
package com.bradera.framework.mq;

public interface MqMessage {
}
