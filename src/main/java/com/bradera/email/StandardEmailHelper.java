/*
 * Sends mail over SMTP through JavaMail. init parses a comma-separated key=value string into the
 * properties that each later send builds its session from, so init must run first and must supply
 * mail.smtp.host. The single-recipient send funnels into the multi-recipient one, which builds a
 * multipart message with an optional HTML body and file attachments and hands it to Transport.
 */
package com.bradera.email;

import com.bradera.framework.email.EmailException;
import com.bradera.framework.email.EmailHelperPrototype;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * standard helper for SMTP email engine.
 */
public class StandardEmailHelper implements EmailHelperPrototype {
	/** properties of connection profile. */
	private Properties properties = new Properties();

	/** initial email engine prototype. */
	public void init(String serverConfig) throws EmailException {
		String[] items, keyValue;
		
		// parse config string
		properties.clear();
		// Each item is split on '=' and only its first two parts are kept, so
		// "mail.smtp.host=h,mail.smtp.port=25" gives two entries, an item with no '=' is skipped,
		// and "a=b=c" stores a as b.
		if ((items = serverConfig.split(",")) != null && items.length > 0)
			for (int i=0; i<items.length; i++)
				if ((keyValue = items[i].split("=")) != null && keyValue.length >= 2)
					properties.put(keyValue[0], keyValue[1]);
		
		// validation
		if (!properties.containsKey("mail.smtp.host"))
			throw new EmailException("mail.smtp.host cannot found in config.");
	}

	/** send out an email to one receipient. */
	public void send(String from, String to, String subjectText, String bodyContent)
			throws EmailException {
		try {
			// Passes a one-element recipient array and no attachments, and rewraps any failure, an
			// EmailException included, in a new EmailException.
			send(from, new String[]{to}, subjectText, bodyContent, null);
		} catch (Exception exp) {
			throw new EmailException(exp.fillInStackTrace());
		}
	}

	/** send out an email to multiple receipients, and enclose attachments. */
	public void send(String from, String[] to, String subjectText, String bodyContent,
			String[] attachment) throws EmailException {
		try {
			// create default session, with authentication
			Session session = Session.getInstance(properties, new Authenticator() {
				protected final PasswordAuthentication getPasswordAuthentication() {
					// JavaMail asks for these credentials only when it has to authenticate; either
					// property may be absent and then comes back as null.
					return new PasswordAuthentication(properties.getProperty("mail.smtp.user"), 
							properties.getProperty("mail.smtp.password"));
				}
			});
			
			// create MIME message object
			MimeMessage message = new MimeMessage(session);
			
			// set from address
			message.setFrom(new InternetAddress(from));
			
			// set recipients
			InternetAddress[] addressTo = new InternetAddress[to.length];
			for (int i=0; i<addressTo.length; i++)
				addressTo[i] = new InternetAddress(to[i]);
			message.setRecipients(Message.RecipientType.TO, addressTo);
			
			// set subject
			if (subjectText != null)
				message.setSubject(subjectText, "UTF-8");
			
			// The content is always multipart, even when there is only a body or only attachments.
			MimeMultipart mimeMultipart = new MimeMultipart();
			
			if (bodyContent != null) {
				MimeBodyPart bodyPart = new MimeBodyPart();
				bodyPart.setContent(bodyContent, "text/html;charset=UTF-8");
				mimeMultipart.addBodyPart(bodyPart);
			}
			
			if (attachment != null)
				for (int i=0; i<attachment.length; i++) {
					// get attachment file name from its path
					String attachName = attachment[i].substring(attachment[i].lastIndexOf("/")+1);
					
					// attach the specified attachment file to the message
					MimeBodyPart attachPart = new MimeBodyPart();
					FileDataSource fds = new FileDataSource(attachment[i]);
					attachPart.setDataHandler(new DataHandler(fds));
					// The name is the text after the last '/', so "/tmp/a.pdf" gives "a.pdf" and a
					// path without '/' is used whole; encodeText leaves plain ASCII names
					// unchanged and encodes others.
					attachPart.setFileName(MimeUtility.encodeText(attachName));
					mimeMultipart.addBodyPart(attachPart);
				}
			
			message.setContent(mimeMultipart);
			
			Transport.send(message);
		} catch (MessagingException me) {
			throw new EmailException(me.fillInStackTrace());
		} catch (Exception exp) {
			throw new EmailException(exp.fillInStackTrace());
		}
	}
}
