/*
 * Collects analytics events from the game and hands them to a background message-handler thread,
 * one Message per event. Each enqueue method checks curState first, rejects empty input, builds or
 * fills a map stamped with createUpTime, and passes it to enqueueCoreLog with a message code; the
 * result is whether the handler accepted the message. curState becomes initialized as soon as
 * initialize runs, and stateCallback, sent along in the init map, lets the handler thread change
 * it later. Repeated once-only types and funnel names return true without sending.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public enum NexonAnalytics
{
	/**
	 * The only instance; its constructor runs once, when the enum is first used.
	 */
	INSTANCE;

	//Instance
	private int curState = STATE_STOP;

	//static final
	public static final int STATE_STOP = 0;
	public static final int STATE_INITIALIZED = 1;

	//MsgHandler
	private NxMsgHandlerThread msgHandlerThread;

	//Constructor
	NexonAnalytics()
	{
		if (this.msgHandlerThread == null)
		{
			this.msgHandlerThread = new NxMsgHandlerThread();
			// Created and started once, inside the constructor, so enqueueCoreLog always has a
			// thread to ask for its handler.
			this.msgHandlerThread.startAndWait();  // 타 호출에서 예외발생 방지
		}
	}

	public static NexonAnalytics getInstance()
	{
		return INSTANCE;

	}

	/**
	 * Same checks and map as initialize, plus configInfo (which may be null) and a reset of the
	 * summary counters, sent as MSG_INITIALIZE_TEST.
	 */
	public boolean initialize_TEST(
			final Context _appContext,
			NxGameClientInfo gameClientInfo,
			Map<String, Object> configInfo
	)
	{

		NxLogcat.i("TEST_Initialize() called by NexonAnalyticsSDK");

		boolean _success = false;

		// A null or empty serviceId or a null context returns false and leaves curState unchanged.
		if (gameClientInfo == null
				|| gameClientInfo.serviceId == null
				|| gameClientInfo.serviceId.isEmpty()
				|| _appContext == null
				)
		{
			NxLogcat.w("Parameter is Empty! You have to fill in Parameter(Context, NxGameClientInfo)!");
			return _success;
		}

		Map<String, Object> _log = new HashMap<>();
		_log.put("createUpTime", SystemClock.uptimeMillis());
		_log.put("gameclientInfo", gameClientInfo.info());
		_log.put("context", _appContext);
		_log.put("NxStateCallback", stateCallback);
		_log.put("configInfo", configInfo);

		//test
		initSummary();

		// Set before sending, so enqueue calls made right after this pass the state check; they
		// reach the handler after the init message because one handler processes its messages in
		// order.
		this.curState = STATE_INITIALIZED;

		_success = enqueueCoreLog(NxMsgHandlerThread.MSG_INITIALIZE_TEST, _log);

		return _success;
	}


	public boolean initialize(
			final Context _appContext,
			NxGameClientInfo gameClientInfo
	)
	{

		NxLogcat.i("Initialize() called by NexonAnalyticsSDK");

		boolean _success = false;

		if (gameClientInfo == null
				|| gameClientInfo.serviceId == null
				|| gameClientInfo.serviceId.isEmpty()
				|| _appContext == null
				)
		{
			NxLogcat.w("Parameter is Empty! You have to fill in Parameter(Context, NxGameClientInfo)!");
			return _success;
		}

		Map<String, Object> _log = new HashMap<>();
		_log.put("createUpTime", SystemClock.uptimeMillis());
		_log.put("gameclientInfo", gameClientInfo.info());
		_log.put("context", _appContext);
		// The callback travels in the map so the handler thread can change curState later.
		_log.put("NxStateCallback", stateCallback);

		this.curState = STATE_INITIALIZED;

		_success = enqueueCoreLog(NxMsgHandlerThread.MSG_INITIALIZE, _log);

		return _success;
	}


	public boolean enqueueStageLog(int stageCode, String description)
	{

		NxLogcat.i("EnqueueStageLog() called by NexonAnalyticsSDK");

		boolean _success = false;

		// The check uses <=, so any value up to STATE_STOP, the starting state, counts as not
		// initialized.
		if (curState <= STATE_STOP)
		{
			NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
			return _success;
		}

		// Stage codes equal to NxLogInfo's invalid value are rejected with false.
		if (stageCode == NxLogInfo.VALUE_STAGE_INVALID_CODE)
		{
			NxLogcat.e("You not use this stage code!");
			return _success;
		}

		Map<String, Object> _log = new HashMap<>();
		_log.put("createUpTime", SystemClock.uptimeMillis());
		_log.put("stage", stageCode);
		// The comment key is left out when description is null.
		if (description != null) _log.put("comment", description);

		_success = enqueueCoreLog(NxMsgHandlerThread.MSG_STAGE_LOG, _log);

		return _success;
	}

	public boolean enqueueErrorLog(int errorCode, String description)
	{

		NxLogcat.i("EnqueueErrorLog() called by NexonAnalyticsSDK");

		boolean _success = false;

		if (curState <= STATE_STOP)
		{
			NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
			return _success;
		}

		// The code -9999 is rejected the same way.
		if (errorCode == -9999)
		{
			NxLogcat.e("You not use this error code!");
			return _success;
		}

		Map<String, Object> _log = new HashMap<>();
		_log.put("createUpTime", SystemClock.uptimeMillis());
		_log.put("errorCode", errorCode);
		if (description != null) _log.put("comment", description);

		_success = enqueueCoreLog(NxMsgHandlerThread.MSG_ERROR_LOG, _log);
		//행동로그(error)
		return _success;
	}

	public boolean enqueueNxLog(INxLog nxlog)
	{
		NxLogcat.i("EnqueueNxLog() called by NexonAnalyticsSDK");

		boolean _success = false;

		if (curState <= STATE_STOP)
		{
			NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
			return _success;
		}

		if (nxlog == null)
		{
			NxLogcat.w("Parameter is Empty! You have to fill in Parameter(nxlog)!");
			return _success;
		}

		String _type = nxlog.getTypeName();
		// Type and createUpTime are written into the body map returned by getNxLogBody, replacing
		// any keys of the same name.
		Map<String, Object> _log = nxlog.getNxLogBody();
		if (_log == null || _log.isEmpty())
		{
			NxLogcat.e("NxLog's body is null or Empty!");
			return _success;
		}

		_log.put("type", _type);
		_log.put("createUpTime", SystemClock.uptimeMillis());

		_success = enqueueCoreLog(NxMsgHandlerThread.MSG_TYPED_LOG, _log);

		return _success;

	}

	/**
	 * The caller's raw map is changed in place, gaining createUpTime and type, and becomes the
	 * message object itself.
	 */
	public boolean enqueueLog(String type, Map log)
	{
		NxLogcat.i("EnqueueLog() called by NexonAnalyticsSDK");

		boolean _success = false;

		if (curState <= STATE_STOP)
		{
			NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
			return _success;
		}

		if ((type == null || type.isEmpty()) || log == null || log.isEmpty())
		{
			NxLogcat.w("Parameter is Empty! You have to fill in Parameter(Type, log)!");
			return _success;
		}

		log.put("createUpTime", SystemClock.uptimeMillis());
		log.put("type", type);

		_success = enqueueCoreLog(NxMsgHandlerThread.MSG_TYPED_LOG, log);

		return _success;
	}

	public boolean enqueueLogOnlyOnce(String type, Map log)
	{
		NxLogcat.i("EnqueueLogOnlyOnce() called by NexonAnalyticsSDK");

		boolean _success = false;

		if (curState <= STATE_STOP)
		{
			NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
			return _success;
		}

		if ((type == null || type.isEmpty()) || log == null || log.isEmpty())
		{
			NxLogcat.w("Parameter is Empty! You have to fill in Parameter(Type, log)!");
			return _success;
		}

		//중복된 타입이면 전송하지 않는다.
		if (!NxLogInfo.checkAndSetOnlyOnceType(type))
		{
			NxLogcat.w("Containers already have that type! Type : " + type);
			return true;
		}

		// Reached only for a type not seen before, which the check above has recorded; e.g. level1
		// is sent as OncePerKeyLog_level1, while a repeat returned true without sending.
		log.put("createUpTime", SystemClock.uptimeMillis());
		log.put("type", "OncePerKeyLog_" + type);

		_success = enqueueCoreLog(NxMsgHandlerThread.MSG_TYPED_LOG, log);

		return _success;
	}

	public boolean enqueueFunnelLog(String funnelName, Map<String, Object> funnelInfoBody)
	{
		NxLogcat.i("EnqueueFunnelLog() called by NexonAnalyticsSDK");

		boolean _success = false;

		if (curState <= STATE_STOP)
		{
			NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
			return _success;
		}

		if (funnelName == null || funnelName.isEmpty())
		{
			NxLogcat.w("Parameter is Empty! You have to fill in Parameter(Type, log)!");
			return _success;
		}

		//중복된 타입이면 전송하지 않는다.
		if (!NxLogInfo.checkAndSetFunnelName(funnelName))
		{
			NxLogcat.w("Funnel Container already have that FunnelName! FunnelName : " + funnelName);
			return true;
		}

		// Reached only for a new funnel name, a repeat having returned true unsent; the body, if
		// any, is nested under funnelInfo and the type is always Mobile_Funnel.
		Map<String, Object> _log = new HashMap<>();
		_log.put("createUpTime", SystemClock.uptimeMillis());
		_log.put("funnelStageName", funnelName);
		if (funnelInfoBody != null) _log.put("funnelInfo", funnelInfoBody);
		_log.put("type", "Mobile_Funnel");

		_success = enqueueCoreLog(NxMsgHandlerThread.MSG_TYPED_LOG, _log);

		return _success;
	}

	public boolean setUserInfo(NxUserInfo userInfo)
	{
		boolean _success = false;

		if (curState <= STATE_STOP)
		{
			NxLogcat.e("NexonAnalyticsSDK is not Initialize!");
			return _success;
		}

		Map<String, Object> _log = null;
		// A null userInfo still sends MSG_USER_INFO with a null body.
		if (userInfo != null) _log = userInfo.info();

		NxLogcat.i("NexonAnalyticsSDK call to set UserInfo!");

		_success = enqueueCoreLog(NxMsgHandlerThread.MSG_USER_INFO, _log);
		return _success;
	}

	//Private zone
	private boolean enqueueCoreLog(int type, Map<String, Object> _log)
	{
		// obtainMessage takes a pooled Message bound to this handler; sendMessage returns false
		// when the handler's looper is quitting, and that false goes back to the caller.
		Handler handler = this.msgHandlerThread.getNxMsgHandler();
		Message msg = handler.obtainMessage();
		msg.what = type; // TYPE
		msg.obj = _log; // Object _log = msg.obj 로 꺼내서 사용한다

		boolean _success = handler.sendMessage(msg);
		if (_success)
			NxLogcat.i("NexonAnalyticsSDK send Log!");
		return _success;
	}

	/**
	 * Given to the handler thread inside the init map; any state other than STATE_INITIALIZED is
	 * logged as Stop.
	 */
	NxStateCallback stateCallback = new NxStateCallback()
	{
		@Override
		public void setCurrentState(int state)
		{
			NexonAnalytics.this.curState = state;
			NxLogcat.i("Set current State : " + (state == NexonAnalytics.STATE_INITIALIZED
					? "Initialize" : "Stop"));

		}
	};

	//TEST
	public HashMap<String, Object> getSDKResult_TEST()
	{

		// Reads the summary counters into a map with boxed long and boolean values.
		NxLogSummary _nxlogsummary = NxLogSummary.getInstance();
		HashMap<String, Object> sData = new HashMap<>();

		long _deleteCount = _nxlogsummary.getDeletedLogCount();
		long _trySendCount = _nxlogsummary.getSendTryLogCount();
		long _sendCompletedCount = _nxlogsummary.getSendCompletedLogCount();
		long _remainCount = _nxlogsummary.getRemainLogCount();
		boolean _isFirstOK = _nxlogsummary.isFirstSendCompletedFlag();

		sData.put("DeletedCount", _deleteCount);
		sData.put("TryCount", _trySendCount);
		sData.put("CompletedCount", _sendCompletedCount);
		sData.put("RemainCount", _remainCount);
		sData.put("isFirstOk", _isFirstOK);

		return sData;
	}

	/**
	 * Zeroes four counters but not the first-send flag; only initialize_TEST calls it.
	 */
	private void initSummary()
	{

		NxLogSummary summary = NxLogSummary.getInstance();
		summary.setDeletedLogCount(0);
		summary.setSendTryLogCount(0);
		summary.setSendCompletedLogCount(0);
		summary.setRemainLogCount(0);
	}
}
