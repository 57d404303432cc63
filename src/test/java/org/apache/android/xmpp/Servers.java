package org.apache.android.xmpp;

import android.content.Intent;

import app.asset.ByteArrayAssetRequest;
import app.asset.FileAssetRequest;
import app.asset.HttpAssetRequest;
import app.asset.InputStreamAssetRequest;
import app.chat.model.UserRec;
import app.s3.S3AssetRequest;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import server.StandIns;

import storage.JobExecutor;

/**
 * The one call that StartApp and the tests share to bring the stand-ins up (stubs/server), with
 * the phone hook joined to the device Robolectric runs: every SMS and call the servers make is
 * recorded, and {@link #receiveSms} lets the device receive those sent to its own number (the
 * app's account number) as the SMS_RECEIVED broadcast a phone gets, when the test lets the network
 * deliver them.
 */
final class Servers {

  /** The short code the stand-in's SMS come from. */
  static final String SMS_SENDER = "72555";

  /** "number: text" of every SMS and call the servers made, in order. */
  static final List<String> sms = new CopyOnWriteArrayList<>();
  static final List<String> calls = new CopyOnWriteArrayList<>();
  private static int received;

  private Servers() {}

  static void up() throws Exception {
    StandIns.setPhone(new StandIns.Phone() {
      @Override
      public void sms(String number, String text) {
        sms.add(number + ": " + text);
      }

      @Override
      public void call(String number, String text) {
        calls.add(number + ": " + text);
      }
    });
    StandIns.start();
    // A phone starts the app in a new process, where each kind of asset request registers its
    // folders as JobExecutor.init loads it; the tests share one process, so the folders of this
    // start are registered again.
    JobExecutor executor = JobExecutor.getInstance();
    executor.registerDirectories(HttpAssetRequest.class, "http/");
    executor.registerDirectories(S3AssetRequest.class, "s3/");
    executor.registerDirectories(FileAssetRequest.class, "fc/");
    executor.registerDirectories(ByteArrayAssetRequest.class, "ba/");
    executor.registerDirectories(InputStreamAssetRequest.class, "is/");
  }

  /** Delivers to the device the SMS sent to its number since the last call. */
  static synchronized void receiveSms() throws Exception {
    String prefix = UserRec.getInstance().getPhoneNumber() + ": ";
    for (; received < sms.size(); received++) {
      if (sms.get(received).startsWith(prefix)) {
        RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu(SMS_SENDER, sms.get(received).substring(prefix.length()))})
                .putExtra("format", "3gpp"));
      }
    }
  }

  /**
   * A GSM SMS-DELIVER PDU (3GPP TS 23.040) with a UCS-2 body, as the radio hands it on; a sender
   * with '+' is an international number, one without a short code.
   */
  static byte[] deliverPdu(String sender, String body) throws Exception {
    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    pdu.write(0x00); // no SMSC
    pdu.write(0x04); // SMS-DELIVER, no more messages
    String digits = sender.replace("+", "");
    pdu.write(digits.length());
    pdu.write(sender.startsWith("+") ? 0x91 : 0x81); // international or unknown numbering
    String padded = digits.length() % 2 == 0 ? digits : digits + "F";
    for (int i = 0; i < padded.length(); i += 2) {
      pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
    }
    pdu.write(0x00); // protocol id
    pdu.write(0x08); // UCS-2
    pdu.write(new byte[] {0x52, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00}); // 2025-01-15 12:34:56
    byte[] text = body.getBytes("UTF-16BE");
    pdu.write(text.length);
    pdu.write(text);
    return pdu.toByteArray();
  }
}
