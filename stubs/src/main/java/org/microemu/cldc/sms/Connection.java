// Stand-in for the phone's SMS device: MicroEmulator opens "sms://..." through this class
// (ConnectorImpl looks up org.microemu.cldc.<scheme>.Connection). Each message sent is written as
// one "address: text" record to the file named by the system property "sms.file", or to stdout.
// Nothing is really sent and no answer (payment or otherwise) ever comes back.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** Connections opened and not closed yet: a phone holds each one until it is closed. */
    public static int openCount;

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        openCount++;
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message msg) throws IOException {
        String file = System.getProperty("sms.file");
        OutputStream out = file == null ? (OutputStream) System.out : new FileOutputStream(file, true);
        PrintStream ps = new PrintStream(out, true, "UTF-8");
        ps.println(address + ": " + ((TextMessage) msg).getPayloadText());
        if (file != null) {
            ps.close();
        }
    }

    public void close() {
        openCount--;
    }
}
