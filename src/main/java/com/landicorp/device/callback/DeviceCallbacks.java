/*
 * Collects the enums and listener interfaces through which device events reach callers. Each
 * interface declares one method of its own, except ProgressCallback and OpenCloseCallback, which
 * declare two. All of them extend Callback, and so also carry onError(int, String), except
 * NotifyCallback, ProgressCallback and OpenCloseCallback. DeviceReader holds a protected field for
 * each listener type. Of these, it invokes OpenCloseCallback, NotifyCallback, CompleteCallback and
 * ProgressCallback itself, each time by posting to the main thread.
 */
package com.landicorp.device.callback;

import com.landicorp.device.callback.model.CardStatus;
import com.landicorp.device.callback.model.ListData;
import com.landicorp.device.callback.model.OnlineResult;
import com.landicorp.device.callback.model.PosCardCallback;
import com.landicorp.device.callback.model.PowerLevel;
import com.landicorp.device.callback.model.SelectionResult;
import com.landicorp.device.callback.model.TransactionCallback;
import com.landicorp.device.callback.model.TransactionInfo;

public interface DeviceCallbacks {
	/**
	 * CardType names one card interface. CardSlot also has combined values;
	 * MAGNETIC_IC_CARD_RFCARD, for example, covers all three interfaces.
	 */
	public enum CardType {
		MAGNETIC_CARD, IC_CARD, RF_CARD
	}

	public enum CardSlot {
		MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD, RF_CARD, MAGNETIC_IC_CARD_RFCARD
	}

	/**
	 * The constants run from a bad battery up to full, so ordinal order follows charge level;
	 * inserting a value out of place would break that order.
	 */
	public enum BatteryLevel {
		BAD_BATTERY, /* 坏电池 */
		NEED_CHARGE, /* 电池电量很低 */
		LOW_BATTERY, /* 电池电量低 */
		NORMAL_BATTERY, /* 电池电量正常 */
		HIGH_BATTERY, /* 电池高电量 */
		FULL_BATTERY
	}

	/**
	 * The inline numbers match each constant's ordinal, so reordering or inserting constants would
	 * break that correspondence.
	 */
	public enum ActionType {
		OFFLINE_APPROVE/*0 Offline Approve*/, OFFLINE_REFUSE/*1 Offline Decline*/, TURN_ONLINE/*2 Online*/, TURN_PAYOFF/*3 PayOff*/, FAILURE/*4 Failure*/
	}

	/**
	 * As with ActionType, the inline 0 and 1 equal the ordinals.
	 */
	public enum MasterKeyState {
		HAS_MATERKEY,/*0 Set*/
		NO_MASTERKEY/*1 Unset*/
	}

	public static interface AbortCallback extends Callback {
		public void onAbort();

	}

	public static interface AlarmCallback extends Callback {
		public void onAlarm();

	}

	public static interface AmountCallback extends Callback {
		public void onAmount();

	}

	public static interface ApduResponseCallback extends Callback {
		public void onApduResponse(byte[] response);

	}

	public static interface ActionCallback extends Callback {
		public void onAction(ActionType action);

	}

	/**
	 * BatteryCallback and PowerLevelCallback both deliver PowerLevel; LevelCallback delivers only
	 * the enum level.
	 */
	public static interface BatteryCallback extends Callback {
		public void onBatteryLevel(PowerLevel level);

	}

	public static interface BusyCallback extends Callback {
		public void onBusy();

	}

	public static interface BytesCallback extends Callback {
		public void onBytes(byte[] data);

	}

	public static interface CancelAllCallback extends Callback {
		public void onCancelAll();
	}

	public static interface CancelCallback extends Callback {
		public void onCancelExchange();

	}

	public static interface CardTypeCallback extends Callback {
		public void onCardType(CardType type);
	}

	public static interface CertCallback extends Callback {
		public void onCert(byte[] data);
	}

	/**
	 * Its method is onHold(int), which differs from HoldCallback.onHold() only by the parameter. A
	 * class implementing both therefore gets two overloads.
	 */
	public static interface CodeCallback extends Callback {
		public void onHold(int code);
	}
	

	public static interface ConfigCallback extends Callback {
		public void onConfig(TransactionInfo conf);
	}

	public static interface ConfirmCallback extends Callback {
		public void onConfirm();
	}

	public static interface ConnectionCallback extends Callback {
		public void onConnection(boolean connected);
	}

	public static interface DetailCallback extends Callback {
		public void onDetail(String message1, String message2, String message3);
	}

	public static interface DoneCallback extends Callback {
		public void onDone();
	}

	public static interface EjectCallback extends Callback {
		public void onEject();
	}

	public static interface EnterCallback extends Callback {
		public void onEnter();

	}

	public static interface ExitCallback extends Callback {
		public void onExit();
	}

	public static interface FlushCallback extends Callback {
		public void onFlush();
	}

	public static interface FrameCallback extends Callback {
		public void onFrame(byte[] frame);
	}

	public static interface HoldCallback extends Callback {
		public void onHold();
	}

	public abstract static interface InfoCallback extends Callback {
		public void onInfo();
	}

	public static interface InsertCardCallback extends Callback {
		public void onInsertCard();
	}

	public abstract static interface KeyCallback extends Callback {
		public void onKey(byte[] encryptedKey);
	}

	/**
	 * Position is a boxed Byte rather than a primitive, so it can carry null.
	 */
	public abstract static interface KeyStatusCallback extends Callback {

		public void onKeyStatus(MasterKeyState state, Byte Position);

	}

	public static interface LevelCallback extends Callback {
		public void onLevel(BatteryLevel level);
	}

	public static interface ListCallback extends Callback {
		public void onList(ListData status);
	}

	public static interface LockCallback extends Callback {
		public void onLock();
	}

	public abstract static interface MessageCallback extends Callback {
		public void onMessage(PosCardCallback message);
	}

	public abstract static interface MessageTextCallback extends Callback {
		public void onMessageText(String message);
	}

	public abstract static interface NameCallback extends Callback {
		public void onName(String name);
	}

	/**
	 * Does not extend Callback, so it has no onError. DeviceReader calls it after processing a
	 * close request.
	 */
	public static interface NotifyCallback {
		public void onNotify();
	}

	/**
	 * The model PinEntryCallback needs its fully qualified name here, because inside
	 * DeviceCallbacks the simple name resolves to the member interface
	 * DeviceCallbacks.PinEntryCallback.
	 */
	public static interface ParamCallback extends Callback {
		public void onParam(com.landicorp.device.callback.model.PinEntryCallback kvps);
	}

	public static interface PauseCallback extends Callback {
		public void onPause();
	}

	public static interface PayloadCallback extends Callback {
		public void onPayload(byte[] payload);
	}

	public static interface PinEntryCallback extends Callback {
		public void onPinEntry();
	}

	public static interface PinRequestCallback extends Callback {
		public void onPinRequest();
	}

	public static interface PowerLevelCallback extends Callback {
		public void onPowerLevel(PowerLevel solution);
	}

	public static interface PowerOffCallback extends Callback {
		public void onPowerOff();
	}

	public static interface PowerOnCallback extends Callback {
		public void onPowerOn();
	}

	public static interface ProcessingCallback extends Callback {
		public void onProcessing();
	}

	/**
	 * Does not extend Callback. DeviceReader's command 6 calls onProgressReset when exchangeData
	 * returns 0. It calls onProgress(16) when no manager exists and onProgress(18) on a nonzero
	 * return.
	 */
	public abstract static interface ProgressCallback {
		public void onProgress(int progress);

		public void onProgressReset();
	}

	public static interface RawDataCallback extends Callback {
		public void onRawData(byte[] data);
	}
	
	public static interface ReceiveDataCallback extends Callback {
		public void onReceiveData(byte[] data);
	}

	public static interface ReadyCallback extends Callback {
		public void onReady();
	}

	/**
	 * Despite the interface name, its only method is onCancel. DeviceReader stores it as
	 * cancelListener.
	 */
	public static interface ReadyStateCallback extends Callback {
		public void onCancel();
	}

	public static interface RecordCallback extends Callback {
		public void onRecord(CardStatus record);
	}

	
	public static interface ReleaseCallback extends Callback {
		public void onRelease();
	}

	public static interface RemoveCardCallback extends Callback {
		public void onRemoveCard();
	}

	public static interface ResetAllCallback extends Callback {
		public void onResetAll();
	}

	public static interface ResetCallback extends Callback {
		public void onReset();
	}

	public static interface ResultCallback extends Callback {
		public void onResult(OnlineResult result);
	}

	public static interface ResumeCallback extends Callback {
		public void onResume();
	}

	public static interface RetryCallback extends Callback {
		public void onRetry();
	}

	public static interface SelectionCallback extends Callback {
		public void onSelection(SelectionResult result);
	}

	/**
	 * Its only method is onErrorData, which receives raw bytes. DeviceReader stores it as
	 * errorListener.
	 */
	public static interface SendDataCallback extends Callback {
		public void onErrorData(byte[] data);
	}
	
	public static interface SkipCallback extends Callback {
		public void onSkip();
	}

	public static interface StartCallback extends Callback {
		public void onStart();
	}

	public static interface StatusCallback extends Callback {
		public void onStatus(TransactionCallback status);
	}

	public static interface StopCallback extends Callback {
		public void onStop();
	}

	public static interface StringCallback extends Callback {
		public void onString(String value);
	}

	public static interface SyncCallback extends Callback {
		public void onSync();
	}

	public static interface TextCallback extends Callback {
		public void onText(String text);
	}

	public static interface TimeoutCallback extends Callback {
		public void onTimeout();
	}

	public static interface TripleCallback extends Callback {
		public void onTriple(String f1v, String f2v, String f3v);
	}

	public static interface UnlockCallback extends Callback {
		public void onUnlock();
	}

	public static interface WaitingCallback extends Callback {
		public void onWaiting();
	}

	public static interface WarningCallback extends Callback {
		public void onWarning();
	}

	public static interface CompleteCallback extends Callback {
		public void onComplete();
	}

	public static interface FinishCallback extends Callback {
		public void onFinish();
	}

	/**
	 * Does not extend Callback. DeviceReader calls onOpen when openDevice returns 0, and onClose
	 * on any other return or when no manager has been created.
	 */
	public static interface OpenCloseCallback {
		public void onOpen();

		public void onClose();
	}
}
