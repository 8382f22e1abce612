import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * Sends {@link javax.wireless.messaging.Message}s asynchronously over a
 * single {@link javax.wireless.messaging.MessageConnection}.
 *
 * Outgoing messages are queued and sent by a background worker thread,
 * which is started on the first send and runs until {@link #close()}.
 */
public class MessageSender implements Runnable, CommandListener,
        MessageListener {

    /**
     * Connection handle &mdash; opened in the constructor, nulled in
     * {@link #close()}.
     */
    private MessageConnection connection;

    /**
     * Last recorded operation status. {@code 1} means everything is OK;
     * negative values encode an error (see {@link #errorCode(Throwable)}).
     */
    private int status;

    /**
     * Background worker used to push outgoing messages. Started lazily by
     * {@link #send(Message)}.
     */
    private volatile Thread sendThread;

    /** Messages waiting to be sent by the worker thread. */
    private final Vector outbox = new Vector();

    /** Send result per message, keyed by the message's identity hash code. */
    private Hashtable sendResults = new Hashtable();
    private Vector pendingMessages = new Vector();
    /**
     * This vector serves as a signal and a monitor. Each arrival appends one null element, and
     * notify on it wakes a thread waiting on it.
     */
    private final Vector incomingSignal = new Vector();

    /**
     * Last string entered by the user, set in
     * {@link #commandAction(Command, Displayable)}.
     */
    private String lastInput;

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    /**
     * Open a new sender bound to {@code smsurl}. The outcome of the open
     * attempt is available from {@link #getStatus()} right after
     * construction.
     *
     * @param smsurl
     *            the messaging URL
     */
    private MessageSender(String smsurl) {
        Connection opened = null;
        try {
            // A URL that opens a non-messaging connection fails this cast. Because connection is
            // still null, errorCode records that as -6.
            opened = Connector.open(smsurl);
            connection = (MessageConnection) opened;
            status = 1;
        } catch (Throwable t) {
            status = errorCode(t);
            if (connection == null && opened != null) {
                try {
                    opened.close();
                } catch (IOException e) {
                    // nothing more to release
                }
            }
        }
    }

    /**
     * Classify a throwable thrown while opening or using the connection
     * into a negative error code.
     *
     * @param t
     *            the throwable caught by the caller
     * @return a negative error code derived from the throwable type
     */
    private int errorCode(Throwable t) {
        // Order matters. While connection is null, every failure except a security or interrupt
        // error maps to -6. That includes an IOException from Connector.open, and -6 is also the
        // code for a closed sender.
        int code;
        if (t instanceof SecurityException) {
            // security
            code = -1;
        } else if (t instanceof InterruptedIOException) {
            // interrupted
            code = -6;
        } else if (connection == null) {
            // no connection
            code = -6;
        } else if (t instanceof IOException) {
            // io
            code = -5;
        } else if (t instanceof OutOfMemoryError) {
            // memory
            code = -4;
        } else {
            // anything else
            code = -2;
        }
        return code;
    }

    /**
     * Factory; equivalent to calling the private constructor.
     */
    public static MessageSender open(String smsurl) {
        return new MessageSender(smsurl);
    }

    /**
     * Create a new {@link Message} of the specified type via the
     * underlying connection. Returns {@code null} if the connection is
     * closed, or if the message could not be created.
     *
     * @param urlType
     *            the message type
     */
    public Message newMessage(String urlType) {
        Message nextMessage = null;
        if (connection != null) {
            try {
                nextMessage = connection.newMessage(urlType);
                status = 1;
            } catch (Throwable t) {
                status = errorCode(t);
            }
        } else {
            // Same code as a failed open, so callers cannot tell "never opened" from "closed".
            status = -6;
        }
        return nextMessage;
    }

    // ------------------------------------------------------------------
    // {RunnableImpl}
    // ------------------------------------------------------------------

    /**
     * Pumps the outbox. Waits on the outbox monitor until new work is
     * enqueued (or up to 2 seconds elapse). The thread exits once
     * {@link #close()} has been called.
     */
    public final void run() {
        // The loop checks this after each send or after each wait of at most 2 seconds, so it
        // stops within about that time of close().
        while (connection != null) {
            if (outbox.size() > 0) {
                // Take the oldest queued message.
                Message currentMessage = (Message) outbox.elementAt(0);
                // Removing from the head keeps sends in the order send() queued them.
                outbox.removeElementAt(0);

                // 1 records a successful send; a failure stores the negative code from errorCode
                // instead.
                int sendResult = 1;

                try {
                    connection.send(currentMessage);
                } catch (Throwable t) {
                    sendResult = errorCode(t);
                }

                // Save the result.
                sendResults.put(new Integer(System.identityHashCode(currentMessage)),
                        new Integer(sendResult));
            } else {
                // Put this thread to sleep if there's nothing to do.
                synchronized (outbox) {
                    try {
                        // A notify from send() ends the wait early. The timeout bounds how long
                        // the thread sleeps before checking connection again.
                        outbox.wait(2000L);
                    } catch (Throwable t) {
                        // also covers InterruptedException
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // {MessageListener}
    // ------------------------------------------------------------------

    /**
     * Called whenever a message has arrived on the connection; records a
     * signal and wakes any thread waiting on it.
     */
    public final void notifyIncomingMessage(MessageConnection connection) {
        // The element carries nothing; only the vector's size records how many messages arrived.
        incomingSignal.addElement(null);

        synchronized (incomingSignal) {
            incomingSignal.notify();
        }
    }

    // ------------------------------------------------------------------
    // {SendImpl}
    // ------------------------------------------------------------------

    /**
     * Enqueue {@code msg} for asynchronous transmission.
     *
     * <p>
     * The returned identifier does not mean the message has been sent out.
     *
     * @return the identity hash code of {@code msg}
     */
    public int send(Message msg) {
        // run() stores this message's send result under this key. Two distinct messages may share
        // one identity hash code.
        int response = System.identityHashCode(msg);

        // On a closed sender the id is still returned, but the message is not queued and status
        // becomes -6.
        if (connection != null) {
            status = 1;

            // Create the sending thread the first time a message is sent.
            if (sendThread == null) {
                // The worker is started at most once per sender. After close() no new worker
                // starts, because connection stays null.
                sendThread = new Thread(this);
                sendThread.start();
            }

            // Queue the message and wake the sending thread if it is waiting.
            outbox.addElement(msg);
            // The message is added before the notify, so a woken worker finds it. A worker that is
            // not waiting yet sees it at its next size check.
            synchronized (outbox) {
                outbox.notify();
            }
        } else {
            status = -6;
        }

        return response;
    }

    /**
     * Close the underlying connection, which also ends the background send
     * thread. Subsequent calls are no-ops once {@code connection} has been
     * nulled.
     */
    public void close() {
        if (connection != null) {
            try {
                // Set before closing so that a failed close can overwrite it with an error code.
                status = 1;
                ((Connection) connection).close();
            } catch (Throwable t) {
                status = errorCode(t);
            }
            // This lets the send thread leave its loop.
            connection = null;

            ResourceLoader.reset();
        }
    }

    /**
     * The last-recorded status of any operation conducted with this sender.
     * 
     * {@code 1} means everything is OK, negative values encode
     * specific error classifications.
     */
    public int getStatus() {
        return status;
    }

    // ------------------------------------------------------------------
    // {ActionListenerImpl}
    // ------------------------------------------------------------------

    /**
     * Captures the entered text as {@link #lastInput} and clears the
     * current display.
     */
    public void commandAction(Command c, Displayable d) {
        if (d instanceof TextBox) {
            lastInput = ((TextBox) d).getString();
        }
        // After this step lastInput is not null.
        if (lastInput == null) {
            lastInput = "";
        }
        Display.getDisplay(((GameCanvas2) null).midlet).setCurrent(null);
    }

}
