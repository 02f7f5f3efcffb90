/*
 * Collects the second registration page: bank, province, city, branch and the card number entered
 * twice, then stores them in AppContext.registerInfo and opens RegisterStep3. The bank list, the
 * cities of the chosen province and the branch suggestions are each fetched by a worker thread.
 * Each worker stores the parsed reply in a provider and sends a message, and the handler rebuilds
 * the matching adapter on the main thread. Failures arrive as message 32 carrying an ApiException.
 * Bank and city spinner position 0 means no choice, so position n maps to provider entry n-1.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.data.model.AccountInfo;
import com.jalsafen.zyt.util.model.BankListProvider;
import com.jalsafen.zyt.util.model.CityListProvider;
import com.jalsafen.zyt.util.model.SubBranchQuery;

import java.util.HashMap;
import java.util.Map;

public class RegisterStep2 extends Activity implements View.OnClickListener {

	private EditText etAccountName;
	private Spinner spBank;
	private Spinner spProvince;
	private Spinner spState;
	private AutoCompleteTextView actvSubBranch;
	private EditText etCardNum;
	private EditText etCardCheckNum;

	/**
	 * Filled by worker threads, then read on the main thread by the handler, the watchers and
	 * validateInputs.
	 */
	private BankListProvider bankListProvider = new BankListProvider();
	private CityListProvider cityListProvider = new CityListProvider();
	private SubBranchQuery subBranchQuery = new SubBranchQuery();
	
	private void initViews() {
		TextView tv = (TextView) findViewById(R.id.main_head_title);
		tv.setText(R.string.regist_title_one);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		findViewById(R.id.regist_step02).setOnClickListener(this);

		etAccountName = (EditText) findViewById(R.id.bank_regist_account_name);

		spBank = (Spinner) findViewById(R.id.bank_select);
		
		spProvince = (Spinner) findViewById(R.id.province_select);
		spProvince.setSelection(0, true);
		spProvince.setOnItemSelectedListener(new ProvinceSelectedListener());
		
		spState = (Spinner) findViewById(R.id.state_select);
		// The city spinner shows the static stateNames until a city list for the chosen province
		// arrives.
		ArrayAdapter<?> stateAdapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, CityListProvider.stateNames);
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spState.setAdapter(stateAdapter);
		
		actvSubBranch = (AutoCompleteTextView) findViewById(R.id.bank_sub_auto_complete);
		actvSubBranch.addTextChangedListener(new BankSubTextWatcher());
		actvSubBranch.setOnFocusChangeListener(new BankSubFocusListener());
		
		etCardNum = (EditText) findViewById(R.id.bank_card_num);
		etCardCheckNum = (EditText) findViewById(R.id.bank_card_check_num);
		
		// Consuming the long press on both card fields keeps the default long-press action from
		// opening, so the card number is typed twice.
		etCardNum.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		etCardCheckNum.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}

	/**
	 * Pre-fills the account name with the user name from step one, and the card number when one
	 * was stored before. With no registration data the screen closes.
	 */
	private void fillAccountInfo() {
		if (AppContext.registerInfo == null) {
			finish();
		} else {
			etAccountName.setText(AppContext.registerInfo.userName);
			etCardNum.setText(AppContext.registerInfo.cardNumber);
		}
	}
	
	/**
	 * Without a network it shows a toast and closes. Otherwise it shows progress and fetches the
	 * bank list on a worker thread, then sends 1095 on success. An ApiException is forwarded as
	 * message 32, and any other exception is wrapped as ApiException(35).
	 */
	private void loadBankList() {
		if (!UiHelper.isNetworkAvailable(this)) {
			UiHelper.showToast(this, getString(R.string.no_net_conn));
			finish();
		} else {
			UiHelper.showProgress(this);
			new Thread() {
				@Override
				public void run() {
					try {
						String json = HttpClient.post(null, "YOUR_API_KEY", "http://api.example/mes/rb/rbl");
						bankListProvider.bankMap = ResponseParser.parseBankMap(json);
						HandlerUtil.sendMessage(handler, 1095);
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler, 32, new ApiException(35));
					}
				};
			}.start();
		}
	}
	
	/**
	 * Same pattern as step one: checks run in order, the first failure shows a toast, passing
	 * values are copied into registerInfo, and the result is true only at the end. Bank spinner
	 * position 3, for example, stores getBankCode(2).
	 */
	private boolean validateInputs() {
		boolean result = false;
		
		if (spBank.getSelectedItemPosition() <= 0) {
			UiHelper.showToast(this, getString(R.string.regist_bank_owner_tips));
		} else {
			AppContext.registerInfo.bankCode = bankListProvider.getBankCode(spBank.getSelectedItemPosition() - 1);
			AppContext.registerInfo.bankName = spBank.getSelectedItem().toString();
			
			if (spProvince.getSelectedItemPosition() == 0 || spState.getSelectedItemPosition() == 0) {
				UiHelper.showToast(this, getString(R.string.regist_bank_district_state_rules));
			} else {
				AppContext.registerInfo.cityCode = cityListProvider.getCityCode(spState.getSelectedItemPosition() - 1);
				// Province codes are indexed by the spinner position itself, unlike bank and city
				// codes.
				AppContext.registerInfo.provinceCode = AccountInfo.provinceCodes.get(spProvince.getSelectedItemPosition());
				
				AppContext.registerInfo.branchKeyword = actvSubBranch.getText().toString();
				if (TextUtils.isEmpty(AppContext.registerInfo.branchKeyword)) {
					UiHelper.showToast(this, getString(R.string.regist_bank_owner_sub_hint));
				} else {
					// Code and name are looked up by the typed text in the last fetched branch
					// map, so text that matches no suggestion leaves them empty and fails below.
					AppContext.registerInfo.branchCode = subBranchQuery.getBranchCode(AppContext.registerInfo.branchKeyword);
					AppContext.registerInfo.branchName = subBranchQuery.getBranchName(AppContext.registerInfo.branchKeyword);
					
					if (TextUtils.isEmpty(AppContext.registerInfo.branchCode)) {
						UiHelper.showToast(this, getString(R.string.regist_bank_owner_sub_hint2));
					} else if (TextUtils.isEmpty(AppContext.registerInfo.branchName)) {
						UiHelper.showToast(this, getString(R.string.regist_bank_owner_sub_hint3));
					} else {
						AppContext.registerInfo.cardNumber = etCardNum.getText().toString();
						if (TextUtils.isEmpty(AppContext.registerInfo.cardNumber)) {
							UiHelper.showToast(this, getString(R.string.regist_bank_card_hint));
						} else {
							if (!UiHelper.isValidBankCard(etCardNum.getText().toString())) {
								UiHelper.showToast(this, getString(R.string.regist_bank_card_rules));
							} else {
								if (TextUtils.isEmpty(etCardCheckNum.getText().toString())) {
									UiHelper.showToast(this, getString(R.string.regist_bank_card_check_hint));
								} else {
									// The confirmation must equal the card number exactly.
									if (TextUtils.equals(etCardNum.getText().toString(), etCardCheckNum.getText().toString())) {
										result = true;
									} else {
										UiHelper.showToast(this, getString(R.string.regist_bank_card_check_tips));
									}
								}
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// Opens step one as a new activity, whose onCreate replaces registerInfo with an empty
			// AccountInfo.
			startActivity(new Intent(this, RegisterStep1.class));
			break;
		case R.id.regist_step02:
			if (validateInputs())
				startActivity(new Intent(this, RegisterStep3.class));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_layout_2);
		initViews();
		fillAccountInfo();
		loadBankList();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key is swallowed; the header back button is the only way out.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private Handler handler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Progress is dismissed for every message, including branch and city replies that
			// never showed it.
			UiHelper.dismissProgress();
			switch (msg.what) {
			case 32:
				ApiException e = (ApiException) msg.obj;
				// The shared error handler is tried first; only when it returns false is the
				// exception message shown as a toast.
				if (!UiHelper.handleApiError(RegisterStep2.this, e))
					UiHelper.showToast(RegisterStep2.this, e.getMessage());
				break;
			case 1095:
				ArrayAdapter<Object> bankAdapter = new ArrayAdapter<Object>(RegisterStep2.this, android.R.layout.simple_spinner_item, bankListProvider.getNames());
				bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spBank.setAdapter(bankAdapter);
				break;
			case 1077:
				ArrayAdapter<Object> cityAdapter = new ArrayAdapter<Object>(RegisterStep2.this, android.R.layout.simple_spinner_item, cityListProvider.getNames());
				cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spState.setAdapter(cityAdapter);
				break;
			case 1079:
				// Replaces the branch suggestions with those of the latest reply for the typed
				// keyword.
				ArrayAdapter<Object> subAdapter = new ArrayAdapter<Object>(RegisterStep2.this, R.layout.auto_complete_item, subBranchQuery.getNames());
				actvSubBranch.setAdapter(subAdapter);
				subAdapter.notifyDataSetChanged();
				break;
			}
		};
	};

	/**
	 * Reminds the user to choose bank, province and city when the branch field gains focus; only
	 * the first missing choice is reported.
	 */
	class BankSubFocusListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				if (spBank.getSelectedItemPosition() <= 0) {
					UiHelper.showToast(RegisterStep2.this, getString(R.string.regist_bank_owner_tips));
				} else if (spProvince.getSelectedItemId() == 0) {
					UiHelper.showToast(RegisterStep2.this, getString(R.string.regist_bank_district_tips));
				} else if (spState.getSelectedItemId() == 0) {
					UiHelper.showToast(RegisterStep2.this, getString(R.string.regist_bank_district_state_tips));
				}
			}
		}
	}
	
	private class BankSubTextWatcher implements TextWatcher {
		
		/**
		 * Kept as a field so the worker thread started below can read it when it builds the
		 * request.
		 */
		String stateCode;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A query starts from two characters on, but not when the change comes from picking a
			// suggestion. Each further keystroke starts another request, and whichever reply
			// arrives last sets branchMap.
			if (s.length() >= 2 && !actvSubBranch.isPerformingCompletion()) {
				final String keyword = s.toString();
				if (spBank.getSelectedItemPosition() <= 0) {
					UiHelper.showToast(RegisterStep2.this, getString(R.string.regist_bank_owner_tips));
				} else {
					final String bankCode = bankListProvider.getBankCode(spBank.getSelectedItemPosition() - 1);
					if (spState.getSelectedItemPosition() == 0) {
						UiHelper.showToast(RegisterStep2.this, getString(R.string.regist_bank_district_state_tips));
					} else {
						stateCode = cityListProvider.getCityCode(spState.getSelectedItemPosition() - 1);
						new Thread() {
							@Override
							public void run() {
								try {
									Map<String, String> params = new HashMap<String, String>();
									params.put("bn", keyword);
									params.put("bc", bankCode);
									params.put("cc", stateCode);
									String json = HttpClient.post(params, "YOUR_API_KEY", "http://api.example/mes/murc/abn");
									subBranchQuery.branchMap = ResponseParser.parseBankInfoMap(json);
									HandlerUtil.sendMessage(handler, 1079);
								} catch (ApiException e) {
									HandlerUtil.sendMessage(handler, 32, e);
								} catch (Exception e) {
									HandlerUtil.sendMessage(handler, 32, new ApiException(35));
								}
							};
						}.start();
					}
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	}
	
	/**
	 * A new province resets the city spinner to the static names, then fetches that province's
	 * cities.
	 */
	class ProvinceSelectedListener implements AdapterView.OnItemSelectedListener {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			ArrayAdapter<?> stateAdapter = new ArrayAdapter<Object>(RegisterStep2.this, android.R.layout.simple_spinner_item, CityListProvider.stateNames);
			stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spState.setAdapter(stateAdapter);
			
			loadCities();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}

	/**
	 * Reads the province code for the current position. An empty or null code shows a toast
	 * instead of fetching. Otherwise the code is posted as "pc", the reply is stored as cityMap,
	 * and 1077 rebuilds the city spinner.
	 */
	private void loadCities() {
		final String provinceCode = AccountInfo.provinceCodes.get(spProvince.getSelectedItemPosition());
		if (!TextUtils.isEmpty(provinceCode)) {
			new Thread() {
				@Override
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("pc", provinceCode);
						String json = HttpClient.post(params, "YOUR_API_KEY", "http://api.example/mes/murc/ct");
						cityListProvider.cityMap = ResponseParser.parseCodeNameMap(json);
						HandlerUtil.sendMessage(handler, 1077);
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler, 32, new ApiException(35));
					}
				};
			}.start();
		} else {
			UiHelper.showToast(this, getString(R.string.regist_bank_district_state_tips));
		}
	}

}
