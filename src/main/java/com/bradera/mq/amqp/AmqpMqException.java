/*
 * Lets AMQP and I/O failures from this package reach callers as the framework's MqException type.
 */
package com.bradera.mq.amqp;

import com.bradera.framework.mq.MqException;

public class AmqpMqException extends MqException {
    public AmqpMqException() {
    }

    public AmqpMqException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public AmqpMqException(String s) {
        super(s);
    }

    public AmqpMqException(Throwable throwable) {
        super(throwable);
    }
}
