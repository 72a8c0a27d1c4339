package com.hg.util;

import java.util.Date;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail through the SMTP server the system properties name (mail.smtp.host, localhost when
 * not set).
 */
public class MailUtil {

	/**
	 * Sends the content as text with each file attached under its own name.
	 */
	public static void sendEms(String from, String to, String subject, String content, String[] files) throws Exception {
		Session session = Session.getInstance(System.getProperties());
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());

		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(content, "UTF-8");
		parts.addBodyPart(text);
		for (int i = 0; i < files.length; i++) {
			HgDataSource source = new HgDataSource(files[i]);
			MimeBodyPart file = new MimeBodyPart();
			file.setDataHandler(new DataHandler(source));
			file.setFileName(source.getName());
			parts.addBodyPart(file);
		}
		msg.setContent(parts);
		Transport.send(msg);
	}

}
