/*
 * Wraps a single shared card-reader transport and turns app-level calls into reader requests,
 * building command objects such as APDUs, command packets and tag lists before handing them over.
 * Callers get the one instance through getInstance, which initialises the reader with the first
 * context it receives, and every later method sends through the same transport field. Most methods
 * forward one request and pass the reader's callback straight back. fetchTransactionData and
 * processOnlineTransaction instead chain several requests, where each step starts only from the
 * previous step's success callback. An error at any stage therefore ends the chain and goes to the
 * caller's error method.
 */
package com.landicorp.payment.emv;

import android.content.Context;

import com.landicorp.device.callback.BasicReader;
import com.landicorp.device.callback.DeviceCallbacks;
import com.landicorp.device.callback.DeviceReader;
import com.landicorp.device.callback.model.ApduCommand;
import com.landicorp.device.callback.model.CancelCallback;
import com.landicorp.device.callback.model.CardResponse;
import com.landicorp.device.callback.model.CommandPacket;
import com.landicorp.device.callback.model.CompletionType;
import com.landicorp.device.callback.model.DetailRequest;
import com.landicorp.device.callback.model.DolType;
import com.landicorp.device.callback.model.Field55Callback;
import com.landicorp.device.callback.model.FramedCommand;
import com.landicorp.device.callback.model.ListData;
import com.landicorp.device.callback.model.NameRequest;
import com.landicorp.device.callback.model.OnlineRequest;
import com.landicorp.device.callback.model.OnlineResult;
import com.landicorp.device.callback.model.PinDataCallback;
import com.landicorp.device.callback.model.PosCardCallback;
import com.landicorp.device.callback.model.PowerLevel;
import com.landicorp.device.callback.model.TransactionCallback;
import com.landicorp.device.util.HexUtils;
import com.landicorp.device.util.TlvData;
import com.landicorp.device.util.TlvParser;
import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.payment.emv.api.command.CommandFactory;
import com.landicorp.transaction.data.ExchangeBuffer;
import com.landicorp.transaction.data.ExchangeResponse;
import com.landicorp.transaction.data.Transaction;
import com.landicorp.transaction.data.TransactionRecord;
import com.landicorp.transaction.data.TransactionResponse;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.api.scan.SearchCallback;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 业务接口，送到下位机的指令是在这里构建的。
 */
public class EmvTransactionManager {
    /**
     * Lazily created shared instance. It stays null after a failed construction, so the next
     * getInstance call tries again.
     */
    private static EmvTransactionManager instance = null;
    private Context context;
    /**
     * Reader that every request goes through, taken from the BasicReader singleton. Methods that
     * need device-level operations such as open, search and download cast it to DeviceReader.
     */
    protected BasicReader transport;


    /**
     * Synchronized so that concurrent first calls build only one instance. Any exception from the
     * constructor, including a failed DeviceReader cast, is swallowed and null is returned. A
     * context passed after the first success is ignored.
     */
    public static synchronized EmvTransactionManager getInstance(Context context) {
        if (instance == null){
            try {
                instance = new EmvTransactionManager(context);
            } catch (Exception e) {
                instance = null;
            }
        }
        return instance;

    }

    /**
     * The reader is initialised with the context before the instance is stored, so any object
     * getInstance returns has already run init.
     */
    protected EmvTransactionManager(Context context) {
        this.context = context;
        BasicReader reader = BasicReader.getInstance();
        this.transport = reader;
        ((DeviceReader)reader).init(context);
    }

    /**
     * Only clears the completion listener. The transport and the singleton stay in place, so the
     * manager can still be used afterwards.
     */
    public void release() {
        this.transport.setCompleteListener(null);
    }

    /**
     * Message id 1 is routed to a list request instead of a text request, and the list items are
     * handed to onMessageText; in that case the timeout argument is not used. Every other id goes
     * to requestMessageText with the timeout.
     */
    public void transmit(int msg, final DeviceCallbacks.MessageTextCallback callback, int timeout) {
        if (msg == 1) {
            this.transport.requestList(new DeviceCallbacks.ListCallback() {
                @Override
                public void onError(int code, String message) {
                    callback.onError(code, message);
                }

                @Override
                public void onList(ListData data) {
                    callback.onMessageText(data.items);
                }
            }, (byte)0);
        } else {
            this.transport.requestMessageText(msg, callback, timeout);
        }
    }

    /**
     * Encodes the string as US-ASCII before sending. Any exception while encoding or sending,
     * including a null string, is reported through onError with code -1 instead of being thrown.
     */
    public void sendAsciiCommand(int cmd, String data, DeviceCallbacks.EjectCallback callback, int timeout) {
        try {
            this.transport.sendWithEject(cmd, data.getBytes("US-ASCII"), callback, timeout);
        } catch (Exception e) {
            callback.onError(-1, e.getMessage());
        }
    }

    public void sendRequest(final TransactionRecord request, DeviceCallbacks.BytesCallback callback) {
        ApduCommand apdu = new ApduCommand();
        // The timestamp is narrowed to one byte, keeping only its low eight bits, so a timestamp
        // of 300 becomes 44. The value string is read as hex and converted to bytes, and the label
        // goes in as the last argument.
        apdu = CommandFactory.buildApdu((byte)1, (byte)0, (byte) (int) request.getTimestamp(), HexUtils.toBytes(request.getValue()), request.getLabel());
        this.transport.requestBytes(apdu, callback);
    }

    /**
     * Sends the response tag list first. Once the reader is ready, it builds the card response
     * from the buffer's TLV data and sends it. Both steps report errors to the callback, which
     * may be null.
     */
    public void fetchTransactionData(final ExchangeBuffer buffer, final OnTransactionResult callback) {
        // Declared final so the nested callbacks can fill it in and send it once the reader is
        // ready.
        final CardResponse response = new CardResponse();
        // Holds the same request and response references as the caller's buffer and is read later
        // inside the ready callback.
        final ExchangeBuffer newBuffer = new ExchangeBuffer();
        newBuffer.setRequest(buffer.getRequest());
        newBuffer.setResponse(buffer.getResponse());
        // Tag list sent as the response DOL. It repeats the twenty tags used by
        // processOnlineTransaction and adds four more: 4F, 9B, 50 and 5F34.
        List<String> items = new ArrayList<>();
        items.add("9F26");
        items.add("9F27");
        items.add("9F10");
        items.add("9F37");
        items.add("9F36");
        items.add("95");
        items.add("9A");
        items.add("9C");
        items.add("9F02");
        items.add("5F2A");
        items.add("82");
        items.add("9F1A");
        items.add("9F03");
        items.add("9F33");
        items.add("9F34");
        items.add("9F35");
        items.add("9F1E");
        items.add("84");
        items.add("9F09");
        items.add("9F41");
        items.add("4F");
        items.add("9B");
        items.add("50");
        items.add("5F34");
        // Nothing is sent for the card until the reader acknowledges the tag list. An error here
        // goes to the callback, and the card response is never built.
        this.transport.requestReady(DolType.RESPONSE_DOL, items, new DeviceCallbacks.ReadyCallback() {
            @Override
            public void onReady() {
                // Parses the buffer's response bytes as TLV and looks tags up by their hex name.
                Hashtable<String, TlvData> tags = TlvParser.parse(newBuffer.getResponse());
                TlvData data = tags.get("91");
                if (data != null) {
                    byte[] value = data.getValue();
                    response.setIssuerAuthData(value);
                    // ARC is the last two bytes of the issuer authentication data
                    byte[] temp = new byte[2];
                    // For a 10-byte tag 91 value, this copies the bytes at index 8 and 9.
                    System.arraycopy(value, value.length - 2, temp, 0, 2);
                    response.setArc(temp);
                } else {
                    // Without tag 91, the buffer's request bytes are used as the ARC as they are.
                    response.setArc(newBuffer.getRequest());
                }

                // Script templates 71 and 72 are optional and are set only when present in the
                // response.
                data = tags.get("71");
                if (data != null) {
                    response.setScriptTemplate1(data.getValue());
                }

                data = tags.get("72");
                if (data != null) {
                    response.setScriptTemplate2(data.getValue());
                }

                // Second step: the assembled card response goes to the reader, and the data it
                // returns is wrapped in a TransactionResponse for the caller.
                EmvTransactionManager.this.transport.requestMessage(response, new DeviceCallbacks.MessageCallback() {
                    @Override
                    public void onError(int code, String message) {
                        // The callback may be null, so each report is guarded.
                        if(callback != null){
                            callback.onError(code, message);
                        }
                    }

                    @Override
                    public void onMessage(PosCardCallback message) {
                        TransactionResponse transactionResponse = new TransactionResponse();
                        transactionResponse.setData(message.getData());
                        if(callback != null){
                            callback.onResult(transactionResponse);
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                if(callback != null){
                    callback.onError(code, message);
                }
            }
        });
    }

    /**
     * Runs five reader requests in a fixed order: the online tag list, the online request via
     * requestPowerLevel, the result, an APDU built from the result, then the field 55 completion.
     * Each step starts only from the previous step's success callback. Every error goes to
     * onlineCallback, never to callback.
     */
    public void processOnlineTransaction(final Transaction transaction, final DeviceCallbacks.ResultCallback callback, final OnOnlineData onlineCallback) {
        final OnlineRequest request = new OnlineRequest();
        request.setAmount(transaction.getAmount());
        request.setCurrency(transaction.getCurrency());
        request.setMerchantId(transaction.getMerchantId());
        request.setDate(transaction.getDate());
        request.setTransactionType(transaction.getTransactionType());
        // isForced returns a nullable flag; null leaves the request's forced value untouched.
        if (transaction.isForced() != null) {
            request.setForced(transaction.isForced());
        }

        request.setTerminal(transaction.getTerminal());
        request.setTerminalCountry(transaction.getTerminalCountry());
        request.setCategory(transaction.getCategory());
        // The same twenty tags that open the fetchTransactionData list, sent here as the online
        // DOL.
        List<String> items = new ArrayList<>();
        items.add("9F26");
        items.add("9F27");
        items.add("9F10");
        items.add("9F37");
        items.add("9F36");
        items.add("95");
        items.add("9A");
        items.add("9C");
        items.add("9F02");
        items.add("5F2A");
        items.add("82");
        items.add("9F1A");
        items.add("9F03");
        items.add("9F33");
        items.add("9F34");
        items.add("9F35");
        items.add("9F1E");
        items.add("84");
        items.add("9F09");
        items.add("9F41");
        this.transport.requestReady(DolType.ONLINE_DOL, items, new DeviceCallbacks.ReadyCallback() {
            @Override
            public void onReady() {
                // The online request is sent only after the reader has accepted the tag list.
                EmvTransactionManager.this.transport.requestPowerLevel(request, new DeviceCallbacks.PowerLevelCallback() {
                    @Override
                    public void onError(int code, String message) {
                        onlineCallback.onError(code, message);
                    }

                    @Override
                    public void onPowerLevel(PowerLevel level) {
                        // Asks for the result with no request object. The returned OnlineResult
                        // both goes to callback and supplies the data for the APDU sent next.
                        EmvTransactionManager.this.transport.requestResult(null, new DeviceCallbacks.ResultCallback() {
                            @Override
                            public void onError(int code, String message) {
                                onlineCallback.onError(code, message);
                            }

                            @Override
                            public void onResult(final OnlineResult result) {
                                // callback hears the result before the follow-up APDU is sent, so
                                // it gets the result even if a later step fails.
                                callback.onResult(result);
                                ApduCommand apdu = new ApduCommand();
                                // Built with a fixed 60 as the third argument, the online
                                // request's PAN converted from hex, and the result's data.
                                apdu = CommandFactory.buildApdu((byte)1, (byte)0, (byte)60, HexUtils.toBytes(request.getPan()), result.getData());
                                EmvTransactionManager.this.transport.requestBytes(apdu, new DeviceCallbacks.BytesCallback() {
                                    @Override
                                    public void onError(int code, String message) {
                                        onlineCallback.onError(code, message);
                                    }

                                    @Override
                                    public void onBytes(final byte[] data) {
                                        // The completion command is fixed to a complete state with
                                        // online PIN authorisation, whatever the result contained.
                                        final Field55Callback cmd = new Field55Callback();
                                        cmd.setCompletionType(CompletionType.COMPLETE);
                                        cmd.setAuthType(OnlineResult.AuthType.ONLINE_PIN_AUTH);
                                        EmvTransactionManager.this.transport.requestField55(cmd, new DeviceCallbacks.StatusCallback() {
                                            @Override
                                            public void onError(int code, String message) {
                                                onlineCallback.onError(code, message);
                                            }

                                            @Override
                                            public void onStatus(TransactionCallback status) {
                                                // Combines the APDU response bytes from the previous
                                                // step with this status's data into one
                                                // ExchangeResponse. This is the only success report
                                                // onlineCallback receives.
                                                ExchangeResponse response = new ExchangeResponse();
                                                response.setResponseData(data);
                                                response.setRequestData(status.getData());
                                                onlineCallback.onData(response);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                onlineCallback.onError(code, message);
            }
        });
    }

    /**
     * Sends a processing request, and the reader's onProcessing is reported to the caller as
     * onFinished.
     */
    public void registerCallback(final OnFinished callback) {
        this.transport.requestProcessing(new DeviceCallbacks.ProcessingCallback() {
            @Override
            public void onProcessing() {
                callback.onFinished();
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    public void setWaitingCallback(DeviceCallbacks.WaitingCallback callback) {
        this.transport.requestWaiting(callback);
    }

    /**
     * Requests the list with a fixed selector of 0, the same request that transmit makes for
     * message id 1.
     */
    public void requestList(DeviceCallbacks.ListCallback callback) {
        this.transport.requestList(callback, (byte)0);
    }

    /**
     * The name request uses fixed type 1, index 0 and flag 1; callers cannot choose them.
     */
    public void requestName(DeviceCallbacks.NameCallback callback) {
        NameRequest request = new NameRequest();
        request.setType((byte)1);
        request.setIndex((byte)0);
        request.setFlag((byte)1);
        this.transport.requestName(request, callback);
    }

    /**
     * The detail request uses fixed type 1, tag 96 and index 1.
     */
    public void requestDetail(DeviceCallbacks.DetailCallback callback) {
        DetailRequest request = new DetailRequest();
        request.setType((byte)1);
        request.setTag((byte)96);
        request.setIndex((byte)1);
        this.transport.requestDetail(request, callback);
    }

    public void requestCardType(DeviceCallbacks.CardSlot type, String title, String message, int timeout, DeviceCallbacks.CardTypeCallback callback) {
        this.transport.requestCardType(type, title, message, timeout, callback);
    }

    /**
     * This and the later device-level methods cast the transport to DeviceReader. The constructor
     * already made the same cast, so an existing instance passed it.
     */
    public void setCompleteCallback(DeviceCallbacks.CompleteCallback callback) {
        ((DeviceReader)this.transport).setCompleteListener(callback);
    }

    public void waitInsertCard(DeviceCallbacks.InsertCardCallback callback) {
        this.transport.requestInsertCard(callback);
    }

    /**
     * Card removal is awaited through the generic execute request with fixed code 2.
     */
    public void waitRemoveCard(DeviceCallbacks.RemoveCardCallback callback) {
        this.transport.execute((byte)2, callback);
    }

    public void setNotifyCallback(DeviceCallbacks.NotifyCallback callback) {
        ((DeviceReader)this.transport).setCloseListener(callback);
    }

    public void openDevice(DeviceInfo info, DeviceCallbacks.OpenCloseCallback callback) {
        ((DeviceReader)this.transport).openDevice(info, callback);
    }

    public void searchDevices(SearchCallback scanCallback, boolean usb, boolean bluetooth, long timeout) {
        ((DeviceReader)this.transport).searchDevices(scanCallback, usb, bluetooth, timeout);
    }

    /**
     * Wraps the command id and data in a packet with flag 0. sendWithResume builds the same packet
     * for a resume request, while sendWithPayload passes the id and data unwrapped.
     */
    public void sendWithPause(Byte command, byte[] data, DeviceCallbacks.PauseCallback callback) {
        CommandPacket cmd = new CommandPacket();
        cmd.setCommandId(command);
        cmd.setPayload(data);
        cmd.setFlag((byte)0);
        this.transport.requestPause(cmd, callback);
    }

    public void sendWithPayload(Byte command, byte[] data, DeviceCallbacks.PayloadCallback callback) {
        this.transport.requestPayload(command, data, callback);
    }

    public void sendWithResume(Byte command, byte[] data, DeviceCallbacks.ResumeCallback callback) {
        CommandPacket cmd = new CommandPacket();
        cmd.setCommandId(command);
        cmd.setPayload(data);
        cmd.setFlag((byte)0);
        this.transport.requestResume(cmd, callback);
    }

    /**
     * 向下位机传输下载请求。
     */
    public void download(String path, DownloadCallback readCallback) {
        ((DeviceReader)this.transport).download(path, readCallback);
    }

    /**
     * Builds a cancelable command from a new four-byte array and the caller's data.
     */
    public void powerOn(byte[] data, DeviceCallbacks.PowerOnCallback callback) {
        CancelCallback cmd = CommandFactory.buildCancel(new byte[4], data);
        this.transport.requestCancelable(cmd, callback);
    }

    /**
     * Sends a PIN-data command, built the same way as powerOn's from a new four-byte array and the
     * caller's data.
     */
    public void powerOff(byte[] data, DeviceCallbacks.PowerOffCallback callback) {
        PinDataCallback cmd = new PinDataCallback();
        cmd = CommandFactory.buildPinData(new byte[4], data);
        this.transport.requestPinData(cmd, callback);
    }

    /**
     * The raw APDU goes into a framed command with id 1 and flag 0, and the reply comes back
     * through the callback.
     */
    public void sendApdu(byte[] apdu, DeviceCallbacks.ApduResponseCallback callback) {
        FramedCommand cmd = new FramedCommand();
        cmd.setFlag((byte)0);
        cmd.setPayload(apdu);
        cmd.setCommandId((byte)1);
        this.transport.requestApdu(cmd, callback);
    }

    public boolean isConnected() {
        return this.transport.isConnected();
    }
}
