/*
 * Builds and sends one plain-text email over SMTP, with the subject, body and authentication
 * choice given to the constructor and the sender, recipients and credentials fixed in fields.
 * sendTextMail takes connection settings from getProperties and attaches a MailAuthenticator to
 * the session only when validation is on. It then fills a MimeMessage with one TO address and five
 * CC addresses and hands it to Transport.send. Any MessagingException is printed and turned into a
 * false return, so callers see only success or failure.
 */
package com.telveza.vrhouse.capture.utils;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 简单邮件（不带附件的邮件）发送器
 */
public class SimpleMailSender  {

	private final String fromAddress = "sender@mail.example"; // 发件人的邮箱地址
	private final String userName = "sender@mail.example";  // 发件人邮箱用户名
	private final String password = "YOUR_MAIL_PASSWORD"; // 发件人邮箱密码
	/**
	 * Host and port can be overridden through system properties, read each time an instance is
	 * constructed; without them the defaults shown apply.
	 */
	private final String mailServerHost = System.getProperty("vrhouse.mail.host", "smtp.mxhichina.com");
	private final String mailServerPort = System.getProperty("vrhouse.mail.port", "25");
	private final String copyAddress = "copy@mail.example";
	private final String severAddress = "support@mail.example";
	private final String lyqAddress = "recipient1@mail.example";
	private final String toAddress = "receiver@mail.example";  // 收件人邮箱地址
	private final String hylAddress = "recipient2@mail.example";
	private final String hsyAddress = "recipient3@mail.example";
	private boolean isNeedValidate = false;   // 是否需要身份验证，默认不验证
	private String content;
	private String subject;

	/**
	 * Subject and content are stored as given and are read only when sendTextMail builds the
	 * message.
	 */
	public SimpleMailSender(String subject, String content, boolean isNeedValidate) {
		this.content = content;
		this.subject = subject;
		this.isNeedValidate = isNeedValidate;
	}

	/**
	 * mail.smtp.auth is "true" only when isNeedValidate is set, matching the case where
	 * sendTextMail supplies an authenticator. STARTTLS is asked for, so the credentials and the
	 * mail go encrypted where the server offers it.
	 */
	public Properties getProperties() {
		Properties p = new Properties();
		p.put("mail.smtp.host", mailServerHost);
		p.put("mail.smtp.port", mailServerPort);
		p.put("mail.smtp.auth", isNeedValidate ? "true" : "false");
		p.put("mail.smtp.starttls.enable", "true");
		return p;
	}

	/**
	 * 内部类，发送邮件时需要用户名和密码
	 */
	public class MailAuthenticator extends Authenticator {
		String userName = null;
		String password = null;

	    /**
	     * With this constructor both fields stay null, so getPasswordAuthentication returns null
	     * credentials.
	     */
	    public MailAuthenticator(){}

	    public MailAuthenticator(String username, String password) {
			this.userName = username;
			this.password = password;
		}

		@Override
	    protected PasswordAuthentication getPasswordAuthentication(){
			// JavaMail calls this when the session needs credentials, and it returns the pair
			// given at construction.
			return new PasswordAuthentication(userName, password);
		}
	}

	/**
	 * 以文本格式发送邮件
	 *
	 * @return 发送成功返回 true，否则返回 false
	 */
	public boolean sendTextMail() {

		// 判断是否需要身份认证
		MailAuthenticator authenticator = null;
		Properties pro = getProperties();

		// Without validation the authenticator stays null, and Session.getInstance accepts a null
		// authenticator.
		if (isNeedValidate) {
			// 如果需要身份认证，则创建一个密码验证器
			authenticator = new MailAuthenticator(userName, password);
		}

		// 根据邮件会话属性和密码验证器构造一个发送邮件的session
		Session sendMailSession = Session.getInstance(pro, authenticator);
		// Debug output goes to standard output on every send.
		sendMailSession.setDebug(true);	// 开启 Session 的 debug 模式,这样就可以查看到程序发送 Email 的运行状态

		try {
			// 根据 session 创建一个邮件消息
			Message mailMessage = new MimeMessage(sendMailSession);
			Address from = new InternetAddress(fromAddress);// 创建邮件发送者地址
			mailMessage.setFrom(from);	// 设置邮件消息的发送者

			Address to = new InternetAddress(toAddress);  // 创建邮件的接收者地址，并设置到邮件消息中
			mailMessage.setRecipient(Message.RecipientType.TO, to);	// 设置邮件消息的接收者

            // If any address fails to parse, InternetAddress throws AddressException, a
            // MessagingException, so nothing is sent and false is returned.
            Address[] address = new Address[]{
                    new InternetAddress(copyAddress),
                    new InternetAddress(severAddress),
                    new InternetAddress(lyqAddress),
					new InternetAddress(hylAddress),
					new InternetAddress(hsyAddress)
            };
			// setRecipients replaces the whole CC list rather than adding to it.
			mailMessage.setRecipients(Message.RecipientType.CC, address);

			mailMessage.setSubject(subject);	// 设置邮件消息的主题

			mailMessage.setSentDate(new Date());	// 设置邮件消息发送的时间

			mailMessage.setText(content);	// 设置邮件消息的主要内容

			// Connects with the session's properties and throws MessagingException if the
			// connection, login or delivery fails.
			Transport.send(mailMessage);		// 发送邮件
			return true;
		} catch (MessagingException ex) {
			ex.printStackTrace();
		}
		return false;
	}


}
