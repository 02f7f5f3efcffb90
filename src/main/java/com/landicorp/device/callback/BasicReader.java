/*
 * Sends one command at a time to a device through the inherited send methods and routes each reply
 * to the callback registered for that command. Each public request method stores its listener,
 * records a command id in the shared mCommandId field and sends a frame built by commandBuilder.
 * onDataReceived later decodes the reply with the same builder, and dispatchResponse (success) or
 * onErrorCode (failure) branch on mCommandId to pick the listener. Payloads are TLV tables keyed
 * by hex tag strings, decoded into strings, enums or model objects before delivery. Only one
 * mCommandId is held, so a request issued before the previous reply arrives sends that reply down
 * the new command's branch.
 */
package com.landicorp.device.callback;

import android.util.Log;

import com.landicorp.device.callback.DeviceCallbacks.ActionType;
import com.landicorp.device.callback.DeviceCallbacks.ApduResponseCallback;
import com.landicorp.device.callback.DeviceCallbacks.BatteryLevel;
import com.landicorp.device.callback.DeviceCallbacks.BytesCallback;
import com.landicorp.device.callback.DeviceCallbacks.CardSlot;
import com.landicorp.device.callback.DeviceCallbacks.CardType;
import com.landicorp.device.callback.DeviceCallbacks.CardTypeCallback;
import com.landicorp.device.callback.DeviceCallbacks.DetailCallback;
import com.landicorp.device.callback.DeviceCallbacks.EjectCallback;
import com.landicorp.device.callback.DeviceCallbacks.InsertCardCallback;
import com.landicorp.device.callback.DeviceCallbacks.ListCallback;
import com.landicorp.device.callback.DeviceCallbacks.MasterKeyState;
import com.landicorp.device.callback.DeviceCallbacks.MessageCallback;
import com.landicorp.device.callback.DeviceCallbacks.MessageTextCallback;
import com.landicorp.device.callback.DeviceCallbacks.NameCallback;
import com.landicorp.device.callback.DeviceCallbacks.PauseCallback;
import com.landicorp.device.callback.DeviceCallbacks.PayloadCallback;
import com.landicorp.device.callback.DeviceCallbacks.PowerLevelCallback;
import com.landicorp.device.callback.DeviceCallbacks.PowerOffCallback;
import com.landicorp.device.callback.DeviceCallbacks.PowerOnCallback;
import com.landicorp.device.callback.DeviceCallbacks.ProcessingCallback;
import com.landicorp.device.callback.DeviceCallbacks.ReadyCallback;
import com.landicorp.device.callback.DeviceCallbacks.RemoveCardCallback;
import com.landicorp.device.callback.DeviceCallbacks.ResultCallback;
import com.landicorp.device.callback.DeviceCallbacks.ResumeCallback;
import com.landicorp.device.callback.DeviceCallbacks.StatusCallback;
import com.landicorp.device.callback.DeviceCallbacks.WaitingCallback;
import com.landicorp.device.callback.model.ApduRequest;
import com.landicorp.device.callback.model.AuthInfo;
import com.landicorp.device.callback.model.CancelCallback;
import com.landicorp.device.callback.model.CardInfo;
import com.landicorp.device.callback.model.CardInfoRequest;
import com.landicorp.device.callback.model.CardStatus;
import com.landicorp.device.callback.model.DataRequest;
import com.landicorp.device.callback.model.ErrorMessages;
import com.landicorp.device.callback.model.Field55Callback;
import com.landicorp.device.callback.model.PinDataCallback;
import com.landicorp.device.callback.model.PinEntryCallback;
import com.landicorp.device.callback.model.PosCardCallback;
import com.landicorp.device.callback.model.PowerRequest;
import com.landicorp.device.callback.model.ReadRequest;
import com.landicorp.device.callback.model.ReadyRequest;
import com.landicorp.device.callback.model.SearchRequest;
import com.landicorp.device.callback.model.SelectionResult;
import com.landicorp.device.callback.model.StatusRequest;
import com.landicorp.device.callback.model.TransactionCallback;
import com.landicorp.device.callback.model.TransactionInfo;
import com.landicorp.device.util.ByteUtil;
import com.landicorp.device.util.HexUtil;
import com.landicorp.device.util.TlvItem;
import com.landicorp.device.util.TlvParser;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.List;

/**
 * Concrete reader handed out by getInstance. The request and reply formats are set by the
 * CommandBuilder that createCommandBuilder returns.
 */
public class BasicReader extends DeviceReader {
	/**
	 * Built by the field initializer, so createCommandBuilder runs during construction, before any
	 * subclass constructor body or subclass field initializer. An override must not depend on
	 * subclass state. One builder both encodes requests and parses replies, so both directions
	 * always share one framing.
	 */
	protected CommandBuilder commandBuilder = createCommandBuilder();
	/**
	 * Static charset name exposed through getCharset. The decoders in this class name their
	 * charsets directly (US-ASCII, gbk, or the platform default) and do not read this value.
	 */
	private static String charset = "GBK";
	/**
	 * Holds the single instance created by getInstance. It stays null until a construction
	 * succeeds.
	 */
	protected static BasicReader instance;
	
	public static String getCharset() {
		return charset;
	}
	
	/**
	 * Lazily creates the shared reader under the class lock, so concurrent first calls build only
	 * one instance. If the constructor throws, the exception is swallowed and null is returned.
	 * The next call tries again because instance is still null.
	 */
	public static synchronized BasicReader getInstance() {
		if (instance != null) {
			return instance;
		}else {
			try {
				instance = new BasicReader();
			} catch (Exception e) {
				instance = null;
			}
		}
		return instance;
	}

	/**
	 * Expected value of the FF1C byte in list replies. requestList writes it and the list branch
	 * of dispatchResponse compares against it. Being static, it is shared by every BasicReader
	 * instance, and the last requestList call on any of them wins.
	 */
	private static byte vendorCode;

	/**
	 * Wraps the FF2F value in a PinEntryCallback for paramListener. A missing tag becomes error
	 * 19. With no paramListener registered the reply is not parsed at all, and no error is raised
	 * either.
	 */
	private void parseFF2F(byte[] data) {
		if (paramListener != null) {
			Hashtable<String, TlvItem> table = TlvParser.parse(data);
			TlvItem fPin = table.get("FF2F".toUpperCase());
			if (fPin == null) {
				onErrorCode(19);
			}else {
				PinEntryCallback pin = new PinEntryCallback(fPin.getValue());
				paramListener.onParam(pin);
			}
		}
	}

	/**
	 * Decodes the whole FF0F value with ByteUtil.bytesToString, using its full length, and passes
	 * the text to stringListener. A missing tag reports 19, and a null listener skips parsing
	 * entirely.
	 */
	private void parseFF0F(byte[] data) {
		if (stringListener != null) {
			Hashtable<String, TlvItem> table = TlvParser.parse(data);
			TlvItem fPin = table.get("FF0F".toUpperCase());
			if (fPin == null) {
				onErrorCode(19);
			}else {
				String result = ByteUtil.bytesToString(fPin.getValue(), fPin.getValue().length);
				stringListener.onString(result);
			}
		}
	}

	/**
	 * Reads tag FF03 as US-ASCII text for nameListener; this is the reply path of requestName.
	 * Every Java runtime must support US-ASCII, so the catch is reached only in theory, and it
	 * still maps to error 19.
	 */
	private void parseFF03(byte[] data) {
		if (nameListener != null) {
			try {
				Hashtable<String, TlvItem> table = TlvParser.parse(data);
				TlvItem fieldUid = table.get("FF03".toUpperCase());
				if (fieldUid == null) {
					onErrorCode(19);
				}else {
					String result = new String(fieldUid.getValue(), "US-ASCII");
					nameListener.onName(result);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				onErrorCode(19);
			}
		}
	}

	/**
	 * Needs all of FF23, FF24 and FF25. The first missing tag reports 19 and stops, so
	 * tripleListener gets either all three strings or an error, never a partial set. Any exception
	 * thrown while decoding is also mapped to 19.
	 */
	private void parseThreeBinaryFields(byte[] data) {
		if (tripleListener != null) {
			Hashtable<String, TlvItem> table = TlvParser.parse(data);
			try {
				TlvItem fieldPan = table.get("FF23".toUpperCase());
				if (fieldPan == null) {
					onErrorCode(19);
					return;
				}
				String pan = ByteUtil.bytesToString(fieldPan.getValue(), fieldPan.getValue().length);
				TlvItem fieldTrack2 = table.get("FF24".toUpperCase());
				if (fieldTrack2 == null) {
					onErrorCode(19);
					return;
				}
				String track2 = ByteUtil.bytesToString(fieldTrack2.getValue(), fieldTrack2.getValue().length);
				TlvItem fieldTrack3 = table.get("FF25".toUpperCase());
				if (fieldTrack3 == null) {
					onErrorCode(19);
					return;
				}
				String track3 = ByteUtil.bytesToString(fieldTrack3.getValue(), fieldTrack3.getValue().length);
				tripleListener.onTriple(pan, track2, track3);
			} catch (Exception e) {
				e.printStackTrace();
				onErrorCode(19);
			}
		}
	}

	/**
	 * Same all-or-nothing rule as parseThreeBinaryFields, but over FF0B, FF0C and FF0D decoded as
	 * US-ASCII for detailListener. This is the reply path of requestDetail.
	 */
	private void parseThreeAsciiFields(byte[] data) {
		if (detailListener != null) {
			Hashtable<String, TlvItem> table = TlvParser.parse(data);
			try {
				TlvItem fieldPan = table.get("FF0B".toUpperCase());
				if (fieldPan == null) {
					onErrorCode(19);
					return;
				}
				String pan = new String(fieldPan.getValue(), "US-ASCII");
				TlvItem fieldTrack2 = table.get("FF0C".toUpperCase());
				if (fieldTrack2 == null) {
					onErrorCode(19);
					return;
				}
				String track2 = new String(fieldTrack2.getValue(), "US-ASCII");
				TlvItem fieldTrack3 = table.get("FF0D".toUpperCase());
				if (fieldTrack3 == null) {
					onErrorCode(19);
					return;
				}
				String track3 = new String(fieldTrack3.getValue(), "US-ASCII");
				detailListener.onDetail(pan, track2, track3);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				onErrorCode(19);
			}
		}
	}

	/**
	 * Hands the raw FF5E bytes to certListener with no decoding. A missing tag reports 19, and a
	 * null certListener skips parsing.
	 */
	private void parseFF5E(byte[] data) {
		if (certListener != null) {
			Hashtable<String, TlvItem> table = TlvParser.parse(data);
			TlvItem fCert = table.get("FF5E".toUpperCase());
			if (fCert == null) {
				onErrorCode(19);
			}else {
				certListener.onCert(fCert.getValue());
			}
		}
	}

	/**
	 * Builds a CardInfo from whatever tags are present. Every field is optional, and an absent tag
	 * leaves that field at its CardInfo default. Unlike the other parsers it never reports an
	 * error, so the caller decides what a missing field means.
	 */
	private CardInfo parseCommonResult(byte[] data) {
		CardInfo info = new CardInfo();
		Hashtable<String, TlvItem> table = TlvParser.parse(data);
		TlvItem nResultStatusTag = table.get("FF1C".toUpperCase());
		// resultStatus is set only when FF1C holds exactly one byte. A longer or empty value
		// leaves it at its default, which the list branch treats the same as no FF1C at all.
		if (nResultStatusTag != null && nResultStatusTag.getValue() != null && nResultStatusTag.getValue().length == 1) {
			info.resultStatus = nResultStatusTag.getValue()[0];
		}
		// The text fields FF21, FF22, FF26 to FF29, FF2A, FF76 and FF1E are each decoded as
		// US-ASCII. A decoding exception is only printed and leaves just that one field unset; the
		// remaining tags are still read.
		TlvItem fieldPan = table.get("FF21".toUpperCase());
		if (fieldPan != null) {
			String pan;
			try {
				pan = new String(fieldPan.getValue(), "US-ASCII");
				info.pan = pan;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		TlvItem fieldPinBlock = table.get("FF22".toUpperCase());
		if (fieldPinBlock != null) {
			String pinBlock;
			try {
				pinBlock = new String(fieldPinBlock.getValue(), "US-ASCII");
				info.pinBlock = pinBlock;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		TlvItem fieldCvv = table.get("FF26".toUpperCase());
		if (fieldCvv != null) {
			String cvv;
			try {
				cvv = new String(fieldCvv.getValue(), "US-ASCII");
				info.cvv = cvv;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		TlvItem fieldExpDate = table.get("FF27".toUpperCase());
		if (fieldExpDate != null) {
			String expDate;
			try {
				expDate = new String(fieldExpDate.getValue(), "US-ASCII");
				info.expDate = expDate;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		TlvItem fieldServiceCode = table.get("FF28".toUpperCase());
		if (fieldServiceCode != null) {
			String serviceCode;
			try {
				serviceCode = new String(fieldServiceCode.getValue(), "US-ASCII");
				info.serviceCode = serviceCode;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		TlvItem fieldPinKeyNo = table.get("FF2A".toUpperCase());
		if (fieldPinKeyNo != null) {
			String pinKeyNo;
			try {
				pinKeyNo = new String(fieldPinKeyNo.getValue(), "US-ASCII");
				info.pinKeyNo = pinKeyNo;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		TlvItem fieldCardNo = table.get("FF76".toUpperCase());
		if (fieldCardNo != null) {
			String cardNo;
			try {
				cardNo = new String(fieldCardNo.getValue(), "US-ASCII");
				info.cardNo = cardNo;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		TlvItem fieldPbocStatus = table.get("FF29".toUpperCase());
		if (fieldPbocStatus != null) {
			String pbocStatus;
			try {
				pbocStatus = new String(fieldPbocStatus.getValue(), "US-ASCII");
				info.pbocStatus = pbocStatus;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		TlvItem fieldErrorDesc = table.get("FF1E".toUpperCase());
		if (fieldErrorDesc != null) {
			String errorDesc;
			try {
				errorDesc = new String(fieldErrorDesc.getValue(), "US-ASCII");
				info.errorDesc = errorDesc;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// FF69 and FF6A are stored as raw byte arrays, not decoded to text.
		TlvItem fieldIdentityCode = table.get("FF69");
		if (fieldIdentityCode != null) {
			info.identityCode = fieldIdentityCode.getValue();
		}
		TlvItem fieldRandom = table.get("FF6A");
		if (fieldRandom != null) {
			info.random = fieldRandom.getValue();
		}
		TlvItem fPin = table.get("FF2F".toUpperCase());
		// An empty FF2F value is treated like an absent one, so info.pin stays unset rather than
		// holding a PinEntryCallback over zero bytes.
		if (fPin != null && fPin.getValue() != null && fPin.getValue().length > 0) {
			PinEntryCallback pin = new PinEntryCallback(fPin.getValue());
			info.pin = pin;
		}
		return info;
	}

	@Override
	protected void onDisconnected() {
		// Reports code 3 to whichever command is pending. A link drop therefore reaches that
		// command's listener through the same routing as a failed reply.
		onErrorCode(3);
	}

	@Override
	protected void onDataReceived(byte[] response) {
		if (response.length < 2) {
			onErrorCode(19);
		} else {
			CommandResponse resp = commandBuilder.parseResponse(response);
			if (resp == null) {
				onErrorCode(19);
			} else {
				dispatchResponse(resp);
			}
		}
	}

	@Override
	protected void onDataSent(byte[] data) {
	}

	@Override
	protected void onConnected() {
		// Only logs; connecting sets no state and calls no listener.
		Log.d("BasicReader", "Send ok");
	}

	@Override
	protected void onError(int errorCode, String message) {
		// The incoming message text is dropped. onErrorCode looks the text up again in
		// ErrorMessages, so every listener sees the same wording for a given code.
		onErrorCode(errorCode);
	}

	// Reports the error to the callback of the command that is pending.
	protected void onErrorCode(int errorCode) {
		Log.e("BasicReader", "error mCommandId=" + mCommandId);
		// The text comes from ErrorMessages for every code, including raw status words forwarded
		// by dispatchResponse. For example, status bytes 0x6A and 0x82 arrive here as 27266.
		String message = ErrorMessages.getMessage(errorCode);
		// Each branch matches an id stored by a request method and calls onError on that command's
		// listener. An id with no matching branch, or a listener that is null, drops the error
		// without any log beyond the line above.
		if (mCommandId == 1095216660480L) {
			if (this.cancelListener != null) {
				this.cancelListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095216791552L) {
			if (this.paramListener != null) {
				this.paramListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095216857088L) {
			if (this.textListener != null) {
				this.textListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095216857344L) {
			if (this.syncListener != null) {
				this.syncListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095216922624L) {
			if (this.listListener != null) {
				this.listListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095216922625L) {
			if (this.unlockListener != null) {
				this.unlockListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095217053696L) {
			if (this.alarmListener != null) {
				this.alarmListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095233437696L) {
			// The connection command reports failure as onConnection(false) instead of onError, so
			// its listener never receives the code or the message.
			if (this.connectionListener != null) {
				this.connectionListener.onConnection(false);
			}
		} else if (mCommandId == 1095233503232L) {
			if (this.cardTypeListener != null) {
				this.cardTypeListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095233568768L) {
			if (this.exitListener != null) {
				this.exitListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095250280448L) {
			if (this.cancelAllListener != null) {
				this.cancelAllListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095250214912L) {
			if (this.confirmListener != null) {
				this.confirmListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095267057664L) {
			if (this.frameListener != null) {
				this.frameListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095283769344L) {
			if (this.pinEntryListener != null) {
				this.pinEntryListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095283769600L) {
			if (this.flushListener != null) {
				this.flushListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095283769856L) {
			if (this.resetListener != null) {
				this.resetListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095283770112L) {
			if (this.timeoutListener != null) {
				this.timeoutListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095283770368L) {
			if (this.amountListener != null) {
				this.amountListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095300546560L) {
			// Two ids share infoListener, so errors from either command land in the same callback,
			// with nothing to tell them apart.
			if (this.infoListener != null) {
				this.infoListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095300547072L) {
			if (this.infoListener != null) {
				this.infoListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095384432640L) {
			if (this.cancelExchangeListener != null) {
				this.cancelExchangeListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095384498176L) {
			if (this.releaseListener != null) {
				this.releaseListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095384498177L) {
			if (this.holdListener2 != null) {
				this.holdListener2.onError(errorCode, message);
			}
		} else if (mCommandId == 1095384563712L) {
			if (this.levelListener != null) {
				this.levelListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095401209856L) {
			// no callback for this command
		} else if (mCommandId == 1097565470720L) {
			if (this.skipListener != null) {
				this.skipListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097565536256L) {
			if (this.keyListener != null) {
				this.keyListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095401275392L || mCommandId == 1095401340928L) {
			// no callback for these commands
		} else if (mCommandId == 1095401406464L) {
			if (this.doneListener != null) {
				this.doneListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095401472000L) {
			// no callback for this command
		} else if (mCommandId == 1095468384256L) {
			if (this.enterListener != null) {
				this.enterListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095468318720L) {
			if (this.certListener != null) {
				this.certListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095468449792L) {
			if (this.pinRequestListener != null) {
				this.pinRequestListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097380921344L) {
			if (this.powerOnListener != null) {
				this.powerOnListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097380986880L) {
			if (this.insertCardListener != null) {
				this.insertCardListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097381511168L) {
			if (this.busyListener != null) {
				this.busyListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097381052416L) {
			if (this.powerOffListener != null) {
				this.powerOffListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097381117952L) {
			if (this.finishListener != null) {
				this.finishListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097381183488L) {
			if (this.removeCardListener != null) {
				this.removeCardListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097381249024L) {
			if (this.lockListener != null) {
				this.lockListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097381380096L) {
			if (this.readyListener != null) {
				this.readyListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097381445632L) {
			if (this.rawDataListener != null) {
				this.rawDataListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097381969920L) {
			if (this.powerLevelListener != null) {
				this.powerLevelListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097382035456L) {
			if (this.selectionListener != null) {
				this.selectionListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097382100992L) {
			if (this.resultListener != null) {
				this.resultListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097382166528L) {
			if (this.statusListener != null) {
				this.statusListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097382232064L) {
			if (this.messageListener != null) {
				this.messageListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097382297600L) {
			if (this.processingListener != null) {
				this.processingListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097531982080L) {
			if (this.retryListener != null) {
				this.retryListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097531982336L) {
			if (this.resumeListener != null) {
				this.resumeListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097531982592L) {
			if (this.pauseListener != null) {
				this.pauseListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097531982593L) {
			if (this.abortListener != null) {
				this.abortListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097532047360L) {
			if (this.apduResponseListener != null) {
				this.apduResponseListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097532112896L) {
			if (this.bytesListener != null) {
				this.bytesListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097532178688L) {
			if (this.tripleListener != null) {
				this.tripleListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097532178432L) {
			if (this.detailListener != null) {
				this.detailListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097532244224L) {
			if (this.stringListener != null) {
				this.stringListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097532243968L) {
			if (this.nameListener != null) {
				this.nameListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097548693504L) {
			if (this.keyStatusListener != null) {
				this.keyStatusListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097548759040L) {
			if(this.errorListener != null) {
				this.errorListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097548824576L) {
			if(this.warningListener != null) {
				this.warningListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097548890112L) {
			if(this.receiveDataListener != null) {
				this.receiveDataListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097548955648L) {
			if(this.resetAllListener != null) {
				this.resetAllListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097532043008L) {
			if(this.payloadListener != null) {
				this.payloadListener.onError(errorCode, message);
			}
		} else if (mCommandId == -255L) {
			// -255 is the id set by requestWaiting, which sends its frame through sendData instead
			// of through commandBuilder.
			if (this.waitingListener != null) {
				this.waitingListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095367655424L) {
			if (this.recordListener != null) {
				this.recordListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095367655424L) {
			if (this.recordListener != null) {
				this.recordListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095216988416L) {
			if (this.messageTextListener != null) {
				this.messageTextListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1095216988160L) {
			if (this.ejectListener != null) {
				this.ejectListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097383018496L) {
			if (this.actionListener != null) {
				this.actionListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097383084032L) {
			if (this.configListener != null) {
				this.configListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097383149568L) {
			if (this.stopListener != null) {
				this.stopListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097383280640L) {
			if (this.startListener != null) {
				this.startListener.onError(errorCode, message);
			}
		} else if (mCommandId == 1097383215104L) {
			if (this.holdListener != null) {
				this.holdListener.onError(errorCode, message);
			}
		}
	}

	/**
	 * Entry point for a parsed reply. It combines the two status bytes into one word, then either
	 * forwards a non-success word to onErrorCode as the error code, or branches on mCommandId to
	 * decode the payload for that command's listener. Decoding problems inside a branch are
	 * reported as 19, or as 21 for the result-byte 0xFF cases. uid is filled only by the result
	 * branch.
	 */
	protected void dispatchResponse(CommandResponse response) {
		String uid = null;
        Log.e("BasicReader", "SW1:" + Integer.toHexString(response.getSw1()&0xFF) + " SW2:" + Integer.toHexString(response.getSw2()&0xFF));      
		// Both bytes are masked with 0xff because Java bytes are signed. For sw1 0x90 and sw2
		// 0x00: 144 * 256 + 0 = 36864 = 0x9000. Without the mask, 0x90 would be -112 and the word
		// would be negative.
		int sw = (response.getSw1() & 0xff) * 256 + (response.getSw2() & 0xff);
		// 0x9000 is the success status word
		if (sw != 0x9000) {
			onErrorCode(sw);
		} else {
			Log.e("BasicReader", "mCommandId=" + mCommandId);
			// Branches use the same ids as onErrorCode, so a given command reaches the same
			// listener whether its reply succeeded or failed.
			if (mCommandId == 1095216660480L) {
				if (this.cancelListener != null) {
					this.cancelListener.onCancel();
				}
			} else if (mCommandId == 1095216791552L) {
				parseFF2F(response.getData());
			} else if (mCommandId == 1095216857088L) {
				if (this.textListener != null) {
					try {
						String text = new String(response.getData(), "US-ASCII");
						this.textListener.onText(text);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						this.textListener.onError(19, ErrorMessages.getMessage(19));
					}
				}
			} else if (mCommandId == 1095216857344L) {
				if (this.syncListener != null) {
					this.syncListener.onSync();
				}
			} else if (mCommandId == 1095216922624L) {
				if (this.listListener != null) {
					// parseCommonResult never fails, so the vendor check below is the only way
					// this branch rejects a reply.
					CardInfo result = parseCommonResult(response.getData());
					// A Byte never equals the String "", so this test and the inner one reduce to
					// whether FF1C supplied a resultStatus. Example: after requestList(listener,
					// (byte) 5), a reply with FF1C = 05 calls onList, FF1C = 07 calls onError(2,
					// fixed text), and a reply without FF1C calls onList with no check.
					if (result.resultStatus != null && !result.resultStatus.equals("")) {
						if (result.resultStatus != null && !result.resultStatus.equals("") && result.resultStatus.byteValue() == vendorCode) {
							this.listListener.onList(result);
						}else {
							this.listListener.onError(2, "厂商代码错");
						}
					}else {
						this.listListener.onList(result);
					}
				}
			} else if (mCommandId == 1095216922625L) {
				if (this.unlockListener != null) {
					this.unlockListener.onUnlock();
				}
			} else if (mCommandId == 1095217053696L) {
				if (this.alarmListener != null) {
					this.alarmListener.onAlarm();
				}
			} else if (mCommandId == 1095233437696L) {
				if (this.connectionListener != null) {
					this.connectionListener.onConnection(true);
				}
			} else if (mCommandId == 1095233503232L) {
				if (this.cardTypeListener != null) {
					if (response.getData() != null) {
						Hashtable<String, TlvItem> table = TlvParser.parse(response.getData());
						// FF4E must be exactly one byte: 1 maps to MAGNETIC_CARD, 2 to IC_CARD and
						// 4 to RF_CARD. Another length or value calls onError(19) directly. A
						// missing tag or null data goes through onErrorCode(19), which reaches the
						// same listener.
						TlvItem nCardTypeTag = table.get("FF4E");
						if (nCardTypeTag != null) {
							if(nCardTypeTag.getLength() !=1){
								this.cardTypeListener.onError(19, ErrorMessages.getMessage(19));
							}else {
								byte cardType = nCardTypeTag.getValue()[0];

								if (cardType == 2) {
									this.cardTypeListener.onCardType(CardType.IC_CARD);
								} else if (cardType == 1) {
									this.cardTypeListener.onCardType(CardType.MAGNETIC_CARD);
								} else if (cardType == 4) {
									this.cardTypeListener.onCardType(CardType.RF_CARD);
								}else {
									this.cardTypeListener.onError(19, ErrorMessages.getMessage(19));
								}
							}
						} else {
							onErrorCode(19);
						}
					} else {
						onErrorCode(19);
					}
				}
			} else if (mCommandId == 1095233568768L) {
				if (this.exitListener != null) {
					this.exitListener.onExit();
				}
			} else if (mCommandId == 1095250280448L) {
				if (this.cancelAllListener != null) {
					this.cancelAllListener.onCancelAll();
				}
			} else if (mCommandId == 1095250214912L) {
				if (this.confirmListener != null) {
					this.confirmListener.onConfirm();
				}
			} else if (mCommandId == 1095267057664L) {
				if (this.frameListener != null) {
					if (response.getData() != null) {
                        Hashtable<String, TlvItem> table = TlvParser.parse(response.getData());
                        // The frame listener receives the raw FF4D value. Null data or a missing
                        // tag reports 19.
                        TlvItem frameItem = table.get("FF4D");
						if (frameItem != null) {
							this.frameListener.onFrame(frameItem.getValue());
						} else {
							onErrorCode(19);
						}
					} else {
						onErrorCode(19);
					}
				}
			} else if (mCommandId == 1095283769344L) {
				if (this.pinEntryListener != null) {
					this.pinEntryListener.onPinEntry();
				}
			} else if (mCommandId == 1095283769600L) {
				if (this.flushListener != null) {
					this.flushListener.onFlush();
				}
			} else if (mCommandId == 1095283769856L) {
				if (this.resetListener != null) {
					this.resetListener.onReset();
				}
			} else if (mCommandId == 1095283770112L) {
				if (this.timeoutListener != null) {
					this.timeoutListener.onTimeout();
				}
			} else if (mCommandId == 1095283770368L) {
				if (this.amountListener != null) {
					this.amountListener.onAmount();
				}
			} else if (mCommandId == 1095300546560L) {
				if (this.infoListener != null) {
					this.infoListener.onInfo();
				}
			} else if (mCommandId == 1095300547072L) {
				if (this.infoListener != null) {
					this.infoListener.onInfo();
				}
			} else if (mCommandId == 1095384432640L) {
				if (this.cancelExchangeListener != null) {
					this.cancelExchangeListener.onCancelExchange();
				}
			} else if (mCommandId == 1095367655424L) {
				if (this.recordListener != null) {
					// Only the first data byte is read. 0x0D sets normal, 0x1B sets first, and any
					// other value sets second, so each reply raises exactly one flag.
					byte[] out = response.getData();
					CardStatus cardStatus = new CardStatus();
					if (out != null) {
						if (out[0] == (byte) 0x0D) {
							cardStatus.setNormal(true);
						} else if (out[0] == (byte) 0x1B) {
							cardStatus.setFirst(true);
						} else {
							cardStatus.setSecond(true);
						}
						this.recordListener.onRecord(cardStatus);
					} else {
						onErrorCode(19);
					}
				}
			} else if (mCommandId == 1095216988160L) {
				if (this.ejectListener != null) {
					this.ejectListener.onEject();
				}
			} else if (mCommandId == 1095216988416L) {
				if (this.messageTextListener != null) {
					byte[] out = response.getData();
					// Any exception thrown while decoding lands in the empty catch below, so the
					// listener then gets neither text nor an error.
					try {
					if (out != null) {
						String displayStr = "";
						Hashtable<String, TlvItem> table = TlvParser.parse(response.getData());

						// With two or more tags, both FF2D and FF02 are required and joined FF2D
						// first. If either one is absent the listener still gets a call, with an
						// empty string.
						if(table.size() > 1)
						{
							TlvItem tag2D = table.get("FF2D");
							TlvItem tag02 = table.get("FF02");

							if (tag2D != null && tag02 != null) {
								String status1, status2;
								status2 = new String(tag02.getValue(), "US-ASCII");
								status1 = new String(tag2D.getValue(), "US-ASCII");
								displayStr = status1 + status2;
							}
						}else
						{
							// With at most one tag, the text comes from the first present of FF2D,
							// FF02 and FF76. For example, a reply holding only FF76 shows its
							// ASCII value; a reply with none of them reports 19 and returns.
							TlvItem tag2D = table.get("FF2D");
							if(tag2D == null)
							{
								tag2D = table.get("FF02");
								if(tag2D == null)
								{
									tag2D = table.get("FF76");
								}
							}

							if (tag2D == null) {
								onErrorCode(19);
								return;
							}
							displayStr = new String(tag2D.getValue(), "US-ASCII");
						}
						this.messageTextListener.onMessageText(displayStr);
					} else {
						onErrorCode(19);
					}
					}catch(Exception ex)
					{

					}
				}
			} else if (mCommandId == 1095384498176L) {
				if (this.releaseListener != null) {
					this.releaseListener.onRelease();
				}
			} else if (mCommandId == 1095384498177L) {
				if (this.holdListener2 != null) {
					this.holdListener2.onHold();
				}
			} else if (mCommandId == 1095384563712L) {
				byte[] out = response.getData();
				// Starts at BAD_BATTERY, so a byte outside 0 to 5 is delivered as BAD_BATTERY
				// rather than as an error; for example, 0x03 gives NORMAL_BATTERY. Parsing runs
				// even with no levelListener, and its errors then stop at the null check in
				// onErrorCode.
				BatteryLevel batteryLevel = BatteryLevel.BAD_BATTERY;
				if (out != null) {
					Hashtable<String, TlvItem> table = TlvParser.parse(response.getData());
					TlvItem statusByte = table.get("FF54");
					if (statusByte == null || statusByte.getValue() == null
							|| statusByte.getValue().length != 1) {
						this.onErrorCode(19);
					}
					else {
						byte batteryLvel = statusByte.getValue()[0];
						if (batteryLvel == 0x00) {
							batteryLevel = BatteryLevel.BAD_BATTERY;
						} else if (batteryLvel == 0x01) {
							batteryLevel = BatteryLevel.NEED_CHARGE;
						} else if (batteryLvel == 0x02) {
							batteryLevel = BatteryLevel.LOW_BATTERY;
						} else if (batteryLvel == 0x03) {
							batteryLevel = BatteryLevel.NORMAL_BATTERY;
						} else if (batteryLvel == 0x04) {
							batteryLevel = BatteryLevel.HIGH_BATTERY;
						} else if (batteryLvel == 0x05) {
							batteryLevel = BatteryLevel.FULL_BATTERY;
						}
						if (this.levelListener != null) {
							this.levelListener.onLevel(batteryLevel);
						}
					}
				} else {
					this.onErrorCode(19);
				}
			} else if (mCommandId == 1095401209856L) {
				// no callback for this command
			} else if (mCommandId == 1097565470720L) {
				if (this.skipListener != null) {
					this.skipListener.onSkip();
				}
			} else if (mCommandId == 1097565536256L) {
				// A reply with no data, or with data but no FF48, falls through to error 19.
				// Unlike most branches, the TLV is parsed before the listener is checked.
				Hashtable<String, TlvItem> table = response.getData() == null ? null : TlvParser.parse(response.getData());
				TlvItem fieldKey = table == null ? null : table.get("FF48");
				if (fieldKey == null) {
					onErrorCode(19);
				} else if (this.keyListener != null) {
					this.keyListener.onKey(fieldKey.getValue());
				}
			} else if (mCommandId == 1095401275392L || mCommandId == 1095401340928L) {
				// no callback for these commands
			} else if (mCommandId == 1095401406464L) {
				if (this.doneListener != null) {
					this.doneListener.onDone();
				}
			} else if (mCommandId == 1095401472000L) {
				// no callback for this command
			} else if (mCommandId == 1095468384256L) {
				if (this.enterListener != null) {
					this.enterListener.onEnter();
				}
			} else if (mCommandId == 1095468318720L) {
				parseFF5E(response.getData());
			} else if (mCommandId == 1095468449792L) {
				if (this.pinRequestListener != null) {
					this.pinRequestListener.onPinRequest();
				}
			} else if (mCommandId == 1097380921344L) {
				if (this.powerOnListener != null) {
					this.powerOnListener.onPowerOn();
				}
			} else if (mCommandId == 1097380986880L) {
				if (this.insertCardListener != null) {
					this.insertCardListener.onInsertCard();
				}
			} else if (mCommandId == 1097381511168L) {
				if (this.busyListener != null) {
					this.busyListener.onBusy();
				}
			} else if (mCommandId == 1097381052416L) {
				if (this.powerOffListener != null) {
					this.powerOffListener.onPowerOff();
				}
			} else if (mCommandId == 1097381117952L) {
				if (this.finishListener != null) {
					this.finishListener.onFinish();
				}
			} else if (mCommandId == 1097381183488L) {
				if (this.removeCardListener != null) {
					this.removeCardListener.onRemoveCard();
				}
			} else if (mCommandId == 1097381249024L) {
				if (this.lockListener != null) {
					this.lockListener.onLock();
				}
			} else if (mCommandId == 1097381380096L) {
				if (this.readyListener != null) {
					this.readyListener.onReady();
				}
			} else if (mCommandId == 1097381445632L) {
				if (this.rawDataListener != null) {
					this.rawDataListener.onRawData(response.getData());
				}
			} else if (mCommandId == 1097383149568L) {
				this.stopListener.onStop();
			} else if (mCommandId == 1097383280640L) {
				this.startListener.onStart();
			} else if (mCommandId == 1097383215104L) {
				// FF77 is turned into a digit string by HexUtil.bcdToString and read with
				// Integer.parseInt as the seconds passed to holdListener. If parseInt rejects the
				// string, NumberFormatException propagates out of dispatchResponse.
				if (response.getData() == null) {
					this.onErrorCode(19);
				} else {
					Hashtable<String, TlvItem> table = TlvParser.parse(response.getData());
					if (table == null || table.get("FF77") == null) {
						this.onErrorCode(19);
					}
					else {
						String seconds = HexUtil.bcdToString(table.get("FF77").getValue());
						this.holdListener.onHold(Integer.parseInt(seconds));
					}
				}
			} else if (mCommandId == 1097383018496L) {
				if (this.actionListener != null) {
					if (response.getData() == null) {
						this.onErrorCode(19);
					} else {
						Hashtable<String, TlvItem> table = TlvParser.parse(response.getData());
						TlvItem payoffTag = table.get("FF71");
						// FF71 must be one byte. Java bytes are signed, so 0xFD compares as -3 and
						// 0xFF as -1. Mapping: 0 gives OFFLINE_APPROVE, 1 OFFLINE_REFUSE, 2
						// TURN_ONLINE, -3 TURN_PAYOFF and -1 FAILURE. Any other value reports 19.
						if (payoffTag == null || payoffTag.getValue() == null || payoffTag.getValue().length != 1) {
							this.onErrorCode(19);
						} else {
							if (payoffTag.getValue()[0] == 0) {
								this.actionListener.onAction(ActionType.OFFLINE_APPROVE);
							}else if (payoffTag.getValue()[0] == 1) {
								this.actionListener.onAction(ActionType.OFFLINE_REFUSE);
							}else if (payoffTag.getValue()[0] == 2) {
								this.actionListener.onAction(ActionType.TURN_ONLINE);
							}else if (payoffTag.getValue()[0] == -3) {
								this.actionListener.onAction(ActionType.TURN_PAYOFF);
							} else if (payoffTag.getValue()[0] == -1) {
								this.actionListener.onAction(ActionType.FAILURE);
							} else if (payoffTag.getValue()[0] == -1) {
								this.onErrorCode(21);
							} else {
								this.onErrorCode(19);
							}
						}
					}
				}
			} else if (mCommandId == 1097383084032L) {
				if (response.getData() == null) {
					this.onErrorCode(19);
				} else {
					Hashtable<String, TlvItem> table = TlvParser.parse(response.getData());
					if (table == null) {
						this.onErrorCode(19);
					} else {
						// All four tags FF74, FF03, 9F02 and 5F34 must be present, or the reply is
						// rejected with 19. Within that, each TransactionInfo field is filled only
						// when its own sub-check passes, so a field can still be left unset.
						TlvItem emvData = table.get("FF74");
						TlvItem payoutDate = table.get("FF03");
						TlvItem cardSerialNumber = table.get("9F02");
						TlvItem payInfo = table.get("5F34");

						TransactionInfo transactionInfo = new TransactionInfo();
						if (emvData != null && payoutDate != null && cardSerialNumber != null && payInfo != null) {
							// FF74 is handled as a nested TLV. Its raw value becomes the ICC data,
							// and its value is parsed again to pull 9A into the date and 9F21 into
							// the time, both through bcdToString. Either inner tag may be absent.
							if(emvData.getSubItems()!= null)
							{
								table = TlvParser.parse(response.getData());
								transactionInfo.setIccData(emvData.getValue());

								Hashtable<String, TlvItem> tableDate = TlvParser.parse(table.get("FF74").getValue());
								TlvItem dateItem = tableDate.get("9A");
								TlvItem timeItem = tableDate.get("9F21");
								if (dateItem != null) {
									transactionInfo.setDate(HexUtil.bcdToString(dateItem.getValue()));
								}
								if (timeItem != null) {
									transactionInfo.setTime(HexUtil.bcdToString(timeItem.getValue()));
								}
							}

							// The terminal id is taken from FF03 only when the parser found
							// sub-items in it. It is decoded with the platform default charset,
							// not US-ASCII.
							if(payoutDate.getSubItems() != null) {
								String terminalId = new String(payoutDate.getValue());
								transactionInfo.setTerminalId(terminalId);
							}

							// 9F02 goes through bcdToString into the amount. The 5F34 bytes become
							// the sequence number via the platform default charset.
							if(cardSerialNumber.getValue() != null) {
                                String encryptedAmount = HexUtil.bcdToString(cardSerialNumber.getValue());
                                transactionInfo.setAmount(encryptedAmount);
                            }

							if(payInfo.getValue() != null) {
								String sequenceNo = new String(payInfo.getValue());
								transactionInfo.setSequenceNo(sequenceNo);
							}

							this.configListener.onConfig(transactionInfo);
						} else {
							this.onErrorCode(19);
						}

					}
				}
			} else if (mCommandId == 1097381969920L) {
				if (this.powerLevelListener != null) {
					// Result byte 0xA0 (-96 signed) chooses between SELECT_COMPLETE and
					// SELECT_MANUAL. 0xFE (-2) gives IC_CARD_FALLBACK, 0xFF (-1) reports 21 and
					// anything else reports 19. The list is always null.
					SelectionResult selectionResult= new SelectionResult();
					if (response.getData() == null) {
						onErrorCode(19);
					} else {
						Hashtable<String, TlvItem> mTlvTable = TlvParser.parse(response.getData());
						
						TlvItem nResultStatusTag = mTlvTable.get("FF71");
						
						if (nResultStatusTag == null || nResultStatusTag.getValue() == null
								|| nResultStatusTag.getValue().length != 1) {
							onErrorCode(19);
						} else {
							if (nResultStatusTag.getValue()[0] == -96) {
								// Example: a reply holding only FF71 = A0 has one key and gives
								// SELECT_COMPLETE. FF71 = A0 plus any other tag gives
								// SELECT_MANUAL.
								if (mTlvTable.keySet().size() == 1) {
									selectionResult.setMode(SelectionResult.SelectMode.SELECT_COMPLETE);
									selectionResult.setList(null);
								}
								else {
									selectionResult.setMode(SelectionResult.SelectMode.SELECT_MANUAL);
									selectionResult.setList(null);
								}
								this.powerLevelListener.onPowerLevel(selectionResult);
								
							} else if (nResultStatusTag.getValue()[0] == -2) {
								selectionResult.setMode(SelectionResult.SelectMode.IC_CARD_FALLBACK);
								selectionResult.setList(null);
								this.powerLevelListener.onPowerLevel(selectionResult);
							} else if (nResultStatusTag.getValue()[0] == -1) {
								onErrorCode(21);
							} else {
								onErrorCode(19);
							}
						}
					}
				}
			} else if (mCommandId == 1097382035456L) {
				if (this.selectionListener != null) {
					// Same decoding as the power-level branch above, but delivered to
					// selectionListener.onSelection.
					SelectionResult selectionResult= new SelectionResult();
					if (response.getData() == null) {
						onErrorCode(19);
					} else {
						Hashtable<String, TlvItem> mTlvTable = TlvParser.parse(response.getData());
						TlvItem nResultStatusTag = mTlvTable.get("FF71");
						if (nResultStatusTag == null || nResultStatusTag.getValue() == null
								|| nResultStatusTag.getValue().length != 1) {
							onErrorCode(19);
						} else {
							if (nResultStatusTag.getValue()[0] == -96) {
								if (mTlvTable.keySet().size() == 1) {
									selectionResult.setMode(SelectionResult.SelectMode.SELECT_COMPLETE);
									selectionResult.setList(null);
								}
								else {
									selectionResult.setMode(SelectionResult.SelectMode.SELECT_MANUAL);
									selectionResult.setList(null);
								}

								this.selectionListener.onSelection(selectionResult);

							} else if (nResultStatusTag.getValue()[0] == -2) {
								selectionResult.setMode(SelectionResult.SelectMode.IC_CARD_FALLBACK);
								selectionResult.setList(null);
								this.selectionListener.onSelection(selectionResult);
							} else if (nResultStatusTag.getValue()[0] == -1) {
								onErrorCode(21);
							} else {
								onErrorCode(19);
							}
						}
					}
				}
			} else if (mCommandId == 1097382100992L) {
				if (this.resultListener != null) {
					// On FF71 0xA0 the reply must also carry a one-byte FF6C (1 online PIN, 2
					// offline PIN, 5 credential) and an FF03 uid. If either is missing, 19 is
					// reported and the method returns before onResult.
					AuthInfo result= new AuthInfo();
					if (response.getData() == null) {
						onErrorCode(19);
					} else {
						Hashtable<String, TlvItem> mTlvTable = TlvParser.parse(response.getData());
						TlvItem nResultStatusTag = mTlvTable.get("FF71");
						if (nResultStatusTag == null || nResultStatusTag.getValue() == null
								|| nResultStatusTag.getValue().length != 1) {
							onErrorCode(19);
						} else {
							if (nResultStatusTag.getValue()[0] == -96) {
								if (response.getData() != null) {
									AuthInfo.AuthType authType = null;
									TlvItem trackTag = mTlvTable.get("FF6C");
									if (trackTag == null || trackTag.getValue() == null
											|| trackTag.getValue().length != 1) {
										onErrorCode(19);
										return;
									} else {
										if (trackTag.getValue()[0] == 0x01) {
											authType = AuthInfo.AuthType.ONLINE_PIN_AUTH;
										} else if (trackTag.getValue()[0] == 0x02) {
											authType = AuthInfo.AuthType.OFFLINE_PIN_AUTH;
										} else if (trackTag.getValue()[0] == 0x05) {
											authType = AuthInfo.AuthType.CREDENTIAL_AUTH;
										} else {
											onErrorCode(19);
											return;
										}
									}

									// Tags 57, 5F20, 5F24 and 5F34 are optional and decoded as GBK
									// into track 2, service code, expire date and KSN. A decoding
									// failure is swallowed and only leaves that field unset.
									TlvItem fieldTrack6 = mTlvTable.get("FF03");
									TlvItem fieldTrack2 = mTlvTable.get("57");
									if (fieldTrack2 != null && fieldTrack2.getValue() != null) {
										try {
											result.setTrack2(new String(fieldTrack2.getValue(), "gbk"));
										} catch (Exception e) {

										}
									}

									TlvItem fieldServiceCode = mTlvTable.get("5F20");
									if (fieldServiceCode != null && fieldServiceCode.getValue() != null) {
										try {
											result.setServiceCode(new String(fieldServiceCode.getValue(), "gbk"));
										} catch (Exception e) {

										}
									}

									TlvItem fieldExpireDate = mTlvTable.get("5F24");
									if (fieldExpireDate != null && fieldExpireDate.getValue() != null) {
										try {
											result.setExpireDate(new String(fieldExpireDate.getValue(), "gbk"));
										} catch (Exception e) {

										}
									}

									TlvItem fieldKSN = mTlvTable.get("5F34");
									if (fieldKSN != null && fieldKSN.getValue() != null) {
										try {
											result.setKsn(new String(fieldKSN.getValue(), "gbk"));
										} catch (Exception e) {

										}
									}

									// FF03 is checked after the optional fields are set on result.
									// An early return here still means the listener receives
									// nothing.
									if (fieldTrack6 == null) {
										onErrorCode(19);
										return;
									}
									try {
										uid = new String(fieldTrack6.getValue(), "US-ASCII");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										onErrorCode(19);
									}

									result.setAuthType(authType);
									result.setUid(uid);
									this.resultListener.onResult(result);
								} else {
									onErrorCode(19);
								}

							} else if (nResultStatusTag.getValue()[0] == -2) {
								// The fallback result carries only the auth type; uid, tracks and
								// the other fields stay unset.
								result.setAuthType(AuthInfo.AuthType.IC_FALL_BACK);
								this.resultListener.onResult(result);
							} else if (nResultStatusTag.getValue()[0] == -1) {
								onErrorCode(21);
							} else {
								onErrorCode(19);
							}
						}
					}
				}
			} else if (mCommandId == 1097382166528L) {
				if (this.statusListener != null) {
					// Results 0 and 2 need a non-empty FF56 and deliver its value without the
					// leading byte: a 5-byte FF56 gives 4 bytes of data, a 1-byte FF56 an empty
					// array. Result 1 gives DENIAL with no data, 0xFF (-1) reports 21, and 0xA0 or
					// anything else reports 19.
					TransactionCallback callback= new TransactionCallback();
					if (response.getData() == null) {
						onErrorCode(19);
					} else {
						Hashtable<String, TlvItem> mTlvTable = TlvParser.parse(response.getData());
						TlvItem nResultStatusTag = mTlvTable.get("FF71");
						if (nResultStatusTag == null || nResultStatusTag.getValue() == null
								|| nResultStatusTag.getValue().length != 1) {
							onErrorCode(19);
						} else {
							if (nResultStatusTag.getValue()[0] == 0) {
								TransactionCallback.Status status = TransactionCallback.Status.APPROVE;
								TlvItem stackTlvTag = mTlvTable.get("FF56");
								if (stackTlvTag != null && stackTlvTag.getValue() != null && stackTlvTag.getValue().length > 0) {
									byte[] poidData = new byte[stackTlvTag.getValue().length - 1];
									System.arraycopy(stackTlvTag.getValue(), 1, poidData, 0, stackTlvTag.getValue().length - 1);
									callback.setStatus(status);
									callback.setData(poidData);
									this.statusListener.onStatus(callback);
								}
								else {
									onErrorCode(19);
								}
							} else if (nResultStatusTag.getValue()[0] == 1) {
								callback.setStatus(TransactionCallback.Status.DENIAL);
								this.statusListener.onStatus(callback);
							} else if (nResultStatusTag.getValue()[0] == 2) {
								TransactionCallback.Status status = TransactionCallback.Status.ONLINE_REQUEST;
								TlvItem stackTlvTag = mTlvTable.get("FF56");
								if (stackTlvTag != null && stackTlvTag.getValue() != null && stackTlvTag.getValue().length > 0) {

									byte[] poidData = new byte[stackTlvTag.getValue().length - 1];
									System.arraycopy(stackTlvTag.getValue(), 1, poidData, 0, stackTlvTag.getValue().length - 1);
									callback.setStatus(status);
									callback.setData(poidData);
									this.statusListener.onStatus(callback);
								}
								else {
									onErrorCode(19);
								}

							} else if (nResultStatusTag.getValue()[0] == -96) {
								onErrorCode(19);
							} else if (nResultStatusTag.getValue()[0] == -1) {
								onErrorCode(21);
							} else {
								onErrorCode(19);
							}
						}
					}
				}
			} else if (mCommandId == 1097382232064L) {
				if (this.messageListener != null) {
					// Unlike the status branch, every result byte other than 0 and 1, including
					// 0xFF, becomes IC_TRADE_FAILED with no data. Results 0 and 1 need a non-empty
					// FF56 and strip its first byte as in the status branch.
					PosCardCallback callback= new PosCardCallback();
					if (response.getData() != null) {
						Hashtable<String, TlvItem> mTlvTable = TlvParser.parse(response.getData());
						TlvItem nResultStatusTag = mTlvTable.get("FF71");
						if (nResultStatusTag == null || nResultStatusTag.getValue() == null
								|| nResultStatusTag.getValue().length != 1) {
							onErrorCode(19);
						} else {
							if (nResultStatusTag.getValue()[0] == 0) {
								PosCardCallback.Type type = PosCardCallback.Type.AC_APPROVE;
								TlvItem stackTlvTag = mTlvTable.get("FF56");
								if(stackTlvTag !=null && stackTlvTag.getValue()!= null && stackTlvTag.getValue().length > 0)
								{
									byte[] poidData = new byte[stackTlvTag.getValue().length - 1];
									System.arraycopy(stackTlvTag.getValue(), 1, poidData, 0, stackTlvTag.getValue().length - 1);
									callback.setType(type);
									callback.setData(poidData);
									this.messageListener.onMessage(callback);
								}else {
									onErrorCode(19);
								}

							} else if (nResultStatusTag.getValue()[0] == 1) {
								PosCardCallback.Type type = PosCardCallback.Type.AC_DENIAL;
								TlvItem stackTlvTag = mTlvTable.get("FF56");
								if(stackTlvTag !=null && stackTlvTag.getValue()!= null && stackTlvTag.getValue().length > 0)
								{
									byte[] poidData = new byte[stackTlvTag.getValue().length - 1];
									System.arraycopy(stackTlvTag.getValue(), 1, poidData, 0, stackTlvTag.getValue().length - 1);
									callback.setType(type);
									callback.setData(poidData);
									this.messageListener.onMessage(callback);
								}else {
									onErrorCode(19);
								}
							} else {
								callback.setType(PosCardCallback.Type.IC_TRADE_FAILED);
								this.messageListener.onMessage(callback);
							}
						}
					} else {
						onErrorCode(19);
					}
				}
			} else if (mCommandId == 1097382297600L) {
				if (this.processingListener != null) {
					this.processingListener.onProcessing();
				}
			} else if (mCommandId == 1097531982080L) {
				if (this.retryListener != null) {
					this.retryListener.onRetry();
				}
			} else if (mCommandId == 1097531982336L) {
				if (this.resumeListener != null) {
					this.resumeListener.onResume();
				}
			} else if (mCommandId == 1097531982592L) {
				if (this.pauseListener != null) {
					this.pauseListener.onPause();
				}
			} else if (mCommandId == 1097531982593L) {
				if (this.abortListener != null) {
					this.abortListener.onAbort();
				}
			} else if (mCommandId == 1097532047360L) {
				if (this.apduResponseListener != null) {
					if (response.getData() != null) {
                        // The APDU reply is the FF0E value, passed on undecoded. Missing data or a
                        // missing tag reports 19.
                        Hashtable<String, TlvItem> table = TlvParser.parse(response.getData());
                        TlvItem apduTag = table.get("FF0E");
						if (apduTag != null) {
							this.apduResponseListener.onApduResponse(apduTag.getValue());
						} else {
							onErrorCode(19);
						}
					} else {
						onErrorCode(19);
					}
				}
			} else if (mCommandId == 1097532112896L) {
				if (this.bytesListener != null) {
					if (response.getData() != null) {
                        Hashtable<String, TlvItem> table = TlvParser.parse(response.getData());
                        // The byte reply is the FF07 value, passed on undecoded. Missing data or a
                        // missing tag reports 19.
                        TlvItem dataItem = table.get("FF07");
						if (dataItem != null) {
							this.bytesListener.onBytes(dataItem.getValue());
						} else {
							onErrorCode(19);
						}
					} else {
						onErrorCode(19);
					}
				}
			} else if (mCommandId == 1097532178688L) {
				// These ids go to the private parsers, and each parser checks its own listener
				// before decoding.
				parseThreeBinaryFields(response.getData());
			} else if (mCommandId == 1097532178432L) {
				parseThreeAsciiFields(response.getData());
			} else if (mCommandId == 1097532244224L) {
				parseFF0F(response.getData());
			} else if (mCommandId == 1097532243968L) {
				parseFF03(response.getData());
			} else if (mCommandId == 1097532178432L) {
				parseThreeAsciiFields(response.getData());
			} else if (mCommandId == 1097548693504L) {
				if (this.keyStatusListener != null) {
					// The first data byte is the key state. 0xFF (-1 signed) gives NO_MASTERKEY
					// with a null value; any other byte gives HAS_MATERKEY and is passed along
					// boxed, so 0x02 arrives as Byte 2. Empty data reports 19.
					if (response.getData().length > 0) {
						if (-1 != response.getData()[0]) {
							this.keyStatusListener.onKeyStatus(MasterKeyState.HAS_MATERKEY, Byte.valueOf(response.getData()[0]));
						} else {
							this.keyStatusListener.onKeyStatus(MasterKeyState.NO_MASTERKEY,null);
						}
					} else {
						this.onErrorCode(19);
					}
				}				
			} else if(mCommandId == 1097548759040L) {
				if(this.errorListener != null) {
					// Error-data and receive-data replies hand over the payload exactly as
					// parseResponse produced it, with no TLV parsing.
					this.errorListener.onErrorData(response.getData());
				}
			} else if(mCommandId == 1097548824576L) {
				if(this.warningListener != null) {
					this.warningListener.onWarning();
				}
			} else if(mCommandId == 1097548890112L) {
				if(this.receiveDataListener != null) {
					this.receiveDataListener.onReceiveData(response.getData());
				}
			} else if(mCommandId == 1097548955648L) {
				if(this.resetAllListener != null) {
					this.resetAllListener.onResetAll();
				}
			} else if(mCommandId == 1097532043008L) {
				// Unlike the other TLV branches, a null payload here is ignored without reporting
				// an error.
				if(this.payloadListener != null && response.getData() != null) {
                    Hashtable<String, TlvItem> table = TlvParser.parse(response.getData());
                    TlvItem payloadItem = table.get("FF75");
                    if (payloadItem != null) {
                        this.payloadListener.onPayload(payloadItem.getValue());
                    } else {
                        onErrorCode(19);
                    }
				}
			} else if (mCommandId == -255L) {
				if (this.waitingListener != null) {
					this.waitingListener.onWaiting();
				}
			}
		}
	}

	/**
	 * Every request method follows this order: store the listener, set mCommandId, then send, so
	 * the reply, which branches on mCommandId, finds its listener in place. The synchronized
	 * methods cannot interleave these steps. Exceptions from building or sending are only printed,
	 * and the listener is never told.
	 */
	public synchronized void execute(byte slot, RemoveCardCallback listener) {
		this.removeCardListener = listener;
		this.mCommandId = 1097381183488L;
		try {

			this.send(commandBuilder.buildCommand(slot));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The ready reply only triggers onReady. The list is passed to buildReady along with the
	 * request.
	 */
	public synchronized void requestReady(ReadyRequest request, List<String> list, ReadyCallback listener) {
		this.readyListener = listener;
		this.mCommandId = 1097381380096L;
		try {

			this.send(commandBuilder.buildReady(request, list));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pause and resume both encode a CardInfoRequest but use separate ids and listeners, so each
	 * reply reaches only its own callback.
	 */
	public synchronized void requestPause(CardInfoRequest request, PauseCallback listener) {
		this.pauseListener = listener;
		this.mCommandId = 1097531982592L;
		try {

			this.send(commandBuilder.buildPause(request));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void requestResume(CardInfoRequest request, ResumeCallback listener) {
		this.resumeListener = listener;
		this.mCommandId = 1097531982336L;
		try {

			this.send(commandBuilder.buildResume(request));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply is read from tag FF0E in the APDU branch of dispatchResponse.
	 */
	public synchronized void requestApdu(ApduRequest request, ApduResponseCallback listener) {
		this.apduResponseListener = listener;
		this.mCommandId = 1097532047360L;
		try {

			this.send(commandBuilder.buildApdu(request));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id set here sends the reply to powerOnListener, whose onPowerOn is called on success.
	 */
	public synchronized void requestCancelable(CancelCallback callback, PowerOnCallback listener) {
		this.powerOnListener = listener;
		this.mCommandId = 1097380921344L;
		try {

			this.send(commandBuilder.buildCancelable(callback));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id set here sends the reply to powerOffListener, whose onPowerOff is called on success.
	 */
	public synchronized void requestPinData(PinDataCallback callback, PowerOffCallback listener) {
		this.powerOffListener = listener;
		this.mCommandId = 1097381052416L;
		try {

			this.send(commandBuilder.buildPinData(callback));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply is decoded by the status branch: a FF71 result byte plus FF56 data without its
	 * first byte.
	 */
	public synchronized void requestField55(Field55Callback callback, StatusCallback listener) {
		this.statusListener = listener;
		this.mCommandId = 1097382166528L;
		try {

			this.send(commandBuilder.buildField55(callback));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes 60000 as send's second argument, as requestCardType does. requestBytes passes 90000,
	 * and most other requests use the one-argument send.
	 */
	public synchronized void requestPowerLevel(PowerRequest request, PowerLevelCallback listener) {
		this.powerLevelListener = listener;
		this.mCommandId = 1097381969920L;
		try {

			this.send(commandBuilder.buildPower(request), 60000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply's FF07 value reaches bytesListener; a missing tag reports 19.
	 */
	public synchronized void requestBytes(ReadRequest request, BytesCallback listener) {
		this.bytesListener = listener;
		this.mCommandId = 1097532112896L;
		try {

			this.send(commandBuilder.buildRead(request), 90000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply goes through the message branch and arrives as a PosCardCallback.
	 */
	public synchronized void requestMessage(SearchRequest request, MessageCallback listener) {
		this.messageListener = listener;
		this.mCommandId = 1097382232064L;
		try {

			this.send(commandBuilder.buildSearch(request));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply is decoded by parseThreeAsciiFields from tags FF0B, FF0C and FF0D.
	 */
	public synchronized void requestDetail(DataRequest request, DetailCallback listener) {
		this.detailListener = listener;
		this.mCommandId = 1097532178432L;
		try {

			this.send(commandBuilder.buildData(request));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply is decoded by parseFF03 into an ASCII string for nameListener.
	 */
	public synchronized void requestName(StatusRequest request, NameCallback listener) {
		this.nameListener = listener;
		this.mCommandId = 1097532243968L;
		try {

			this.send(commandBuilder.buildStatus(request));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Topic and data are framed by buildFrame. Only the FF75 value of the reply reaches
	 * payloadListener.
	 */
	public synchronized void requestPayload(Byte topic, byte[] data, PayloadCallback listener) {
		this.payloadListener = listener;
		this.mCommandId = 1097532043008L;
		try {

			this.send(commandBuilder.buildFrame(topic, data));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The reply is decoded by the result branch into an AuthInfo.
	 */
	public synchronized void requestResult(List<TlvItem> list, ResultCallback listener) {
		this.resultListener = listener;
		this.mCommandId = 1097382100992L;
		try {

			this.send(commandBuilder.buildTlv(list));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores venderCode in the static vendorCode before sending, so the list branch compares the
	 * reply's FF1C byte against it. A later requestList on any instance replaces the value.
	 */
	public synchronized void requestList(ListCallback listener, byte venderCode) {
		this.listListener = listener;
		this.vendorCode = venderCode;
		this.mCommandId = 1095216922624L;
		try {

			this.send(commandBuilder.buildList());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * amount, cashBackAmount and time are all encoded by buildCardType. The reply's FF4E byte is
	 * then mapped to a CardType.
	 */
	public synchronized void requestCardType(CardSlot slot, String amount, String cashBackAmount, int time,
	                                         CardTypeCallback listener) {
		this.cardTypeListener = listener;
		this.mCommandId = 1095233503232L;

		try {

			this.send(commandBuilder.buildCardType(slot, amount, cashBackAmount, time), 60000);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Success only triggers onInsertCard; the reply carries no decoded data.
	 */
	public synchronized void requestInsertCard(InsertCardCallback listener) {
		this.insertCardListener = listener;
		this.mCommandId = 1097380986880L;
		try {

			this.send(commandBuilder.buildInsertCard());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * timeout is used twice: buildMessageText encodes it in the command, and it is also passed to
	 * send.
	 */
	public synchronized void requestMessageText(int mode, MessageTextCallback listener, int timeout) {
		this.messageTextListener = listener;
		this.mCommandId = 1095216988416L;
		try {

			this.send(commandBuilder.buildMessageText(mode, timeout), timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply only triggers onProcessing; its data is not read.
	 */
	public synchronized void requestProcessing(ProcessingCallback listener) {
		this.processingListener = listener;
		this.mCommandId = 1097382297600L;
		try {

			this.send(commandBuilder.buildProcessing());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void sendWithEject(int timeout, byte[] slotStatus, EjectCallback listener,
	                                       int remainingTime) {
		// remainingTime is both encoded in the command and passed to send, while timeout and
		// slotStatus go only into the command.
		this.ejectListener = listener;
		this.mCommandId = 1095216988160L;
		try {

			this.send(commandBuilder.buildEjectCommand(timeout, slotStatus, remainingTime), remainingTime);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
     * Sends a fixed raw frame and reports the result to the waiting callback.
     */
	public void requestWaiting(WaitingCallback listener) {
		this.waitingListener = listener;
		this.mCommandId = -255L;

		// Unlike the other request methods, this one is not synchronized and skips commandBuilder.
		// It writes this fixed frame directly with sendData, passing 20 * 1000 as the second
		// argument.
		byte[] tempbuff = {(byte) 0xF6, (byte) 0, (byte) 7, (byte) 'S', (byte) 'D', (byte) 0xDD, (byte) 'Z', (byte) 0xA5, (byte) 0, (byte) 0XFF, (byte) 0xCA, (byte) 3};

		this.sendData(tempbuff, 20 * 1000);
	}

	/**
	 * Factory hook called from the field initializer. Overriding it changes both how requests are
	 * encoded and how replies are parsed.
	 */
	protected CommandBuilder createCommandBuilder() {
		return new CommandBuilder();
	}

}
