/*
 * Receives queue messages once MqHelper.addConsumer registers it.
 */
package com.bradera.framework.mq;

import java.io.IOException;

public interface MqConsumer {
	void read(MqMessage message) throws IOException;
}
