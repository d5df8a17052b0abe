package com.mivoro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.SettingsUtil;

/**
 * Shows a dialog that splits a 15-digit number into its parts and either a Luhn-check report or an
 * upgrade panel.
 */
public class IMEIDialog 
{
	public Dialog mDialog 	= null;
	public Activity mActivity = null;
	public String mIEMINumber = "001111112222223";
	public String[] mInfo;
	public boolean mValid = false;
	//for callback
	public interface OnDialogClose {
		public void onDone();
	}
	public OnDialogClose mCallback = null;
	
	public void launch(Activity a, String imei, String[] info, boolean pro)
	{
		mActivity=a;
		if(imei!=null){mIEMINumber = imei;}
		if(info!=null){
			mInfo = info;
		}
		else
		{
			// Slots read by the report: 0 brand, 1 title, 2 blacklist, 3 model, 4 and 5 warranty
			// start and end.
			mInfo = new String[6];
			mInfo[1]="NOT FOUND";
			mInfo[0]= "UNKNOWN";
			mInfo[3]= "0";
			mInfo[2]= "N/A";
			mInfo[4]= "UNKOWN";
			mInfo[5]= "UNKNOWN";
		}
		showSettingsDialog(mActivity, pro);
	}
	public void registerCallback(OnDialogClose cb)
	{
		mCallback = cb;
	}
	public void callBack()
	{
		if(mCallback!=null)
		{	
			mCallback.onDone();
		}
	}

	public void showSettingsDialog(Activity a,boolean pro)
	{    
		final String pkgName = mActivity.getPackageName();
		mDialog = new Dialog(a);
		mDialog.setTitle(a.getResources().getString(R.string.settings_dialog)+" "+pkgName);
		mDialog.setContentView(R.layout.imei_dialog);
		// getWindow() may return null, and then the default background is kept.
		try  { mDialog.getWindow().setBackgroundDrawable( new ColorDrawable( mActivity.getResources().getColor(R.color.blue_light)) );}
		catch(NullPointerException e)
		{ }
		
		boolean isIMEIActual = true;   

		// Anything shorter than 14 characters shows the example format in the header and is then
		// treated as fifteen zeros.
		if(mIEMINumber.length()<14)
		{
			// example format
			mIEMINumber = "AABBBBBBCCCCCCD";// AA=rep.body BBBBBB=rem tac CCCCCC=mdm snr D=Luhn 
			isIMEIActual = false;
		}
		//---------
		TextView tvHeader = mDialog.findViewById(R.id.tv_header);
		tvHeader.setText("IMEI: "+mIEMINumber);
		// get real or treatment data
		String realIMEI = "";
		if(isIMEIActual)
		{
			realIMEI = mIEMINumber;
		}
		else
		{
			realIMEI = "000000000000000";
		}
		if(realIMEI.length()==14)
		{
			// At this point the number always has at least 15 characters, so the substrings below
			// cannot go out of range.
			realIMEI = realIMEI+GetLuhnCheckDigit(realIMEI);
		}
		mIEMINumber = realIMEI;
		long num = 0;
		// Zero, or anything that does not parse as a long, is not checked, and mValid keeps its
		// prior value.
		try{num = Long.parseLong(realIMEI);if(num>0){mValid=isValidIMEI(num);}}catch(NumberFormatException ex){}
		Log.d("IMEI", "Long="+num+" valid="+mValid);
		String reportingBody = realIMEI.substring(0, 2);
		String remainderTAC = realIMEI.substring(2,8);
		String modemSNR = realIMEI.substring(8,14);
		String luhnCheck = realIMEI.substring(14,15);

		TextView tvRB = mDialog.findViewById(R.id.tv_reporting_body);
		tvRB.setText(reportingBody);
		TextView tvRT = mDialog.findViewById(R.id.tv_remainder_of_tac);
		tvRT.setText(remainderTAC);
		TextView tvMS = mDialog.findViewById(R.id.tv_modem_snr);
		tvMS.setText(modemSNR);
		TextView tvLC = mDialog.findViewById(R.id.tv_luhn_check);
		tvLC.setText(luhnCheck);

		Button okBtn = mDialog.findViewById(R.id.btn_dismiss);
		okBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{   
				mDialog.dismiss();
				callBack();
			}
		});
		// data
		WebView wv = mDialog.findViewById(R.id.wv_report);
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(false);
		ws.setSupportMultipleWindows(false);
		// With pro set, the report is hidden and tapping the panel opens the store page for the
		// package name plus ".pro".
		if(pro)
		{
			wv.setVisibility(View.GONE);
			LinearLayout ll = mDialog.findViewById(R.id.ll_upgrade);
			ll.setVisibility(View.VISIBLE);
			TextView benefits = mDialog.findViewById(R.id.tv_pro_benefits);
			benefits.setText(Html.fromHtml(mActivity.getResources().getString(R.string.pro_benefits)));   
			ll.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					String url ="https://play.google.com/store/apps/details?id="+mActivity.getPackageName()+".pro";
					SettingsUtil.rate(mActivity,url);
				}
			});

		}
		else
		{
			// display gui info
			if(mInfo!=null && mInfo.length>=6)
			{
				//html
				String invalidStr = "";
				if(mValid)
				{
					invalidStr = "Check successful";
				}
				else
				{
					invalidStr = "Invalid IMEI";
				}
				
				String html = "<html><head></head><body>";
				html+="<h3><u>"+mInfo[1]+"</u></h3>";
				html+="<h4><div style='font-weight: normal'>";
				html+="<b> BRAND: </b>"+mInfo[0]+"<br>";
				html+="<b> MODEL #: </b>"+mInfo[3]+"<br>";
				html+="<b> IMEI #: </b>"+mIEMINumber+"<br>";
				html+="<b> Valid #: </b>"+invalidStr+"<br>";
				html+="<b> BLACKLIST: </b><u>"+mInfo[2]+"</u><br>";
				html+="<b> WARRANTY START: </b>"+mInfo[4]+"<br>";
				html+="<b> WARRANTY END: </b>"+mInfo[5]+"<br>";
				html+="<b>"+mInfo[1]+"<b><br>";
				html+="</div></h4></body></html>";
				wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

			}
			else
			{	// DEFAULT INFO FROM TREATMENT
				String url = "https://imei.3023data.com/?imei="+mIEMINumber;    
				wv.loadUrl(url);
			}
		}
		mDialog.show();
	}

	public static boolean isValidIMEI( long value ) 
	{
		// A value needing more than 15 digits fails here.
		String imei = String.format("%015d", value);	// leading zeros of the reporting body count too
		// IMEI numbers are 15 digit numbers - no more, no less. Test for that first.
		int length = imei.length(); // Gets the length of the String representation of the inputed value, i.e. the number of digits.
		if (length != 15) { 
			return false; // If there are not 15 digits, then it's not valid.
		}

		int sum = 0; // Initializes the integer in which we are going to store the sum of the digits.    
		// i counts positions from the right, so the 2nd, 4th, … digits from the right are doubled.
		// A doubled 7 gives 14, which sumDig reduces to 5.
		for(int i = length;i>=1;i--)
		{ // Traverses through the digits in the inputed value.
			long lastDigit = value % 10; // "Gives" lastDigit the value of the farthest right digit in value.
			// In the case of the first value being 123, lastDigit would be 3.    
			if ((i%2)==0)
			{   // If i is an even number...
				lastDigit = lastDigit * 2; // Multiply lastDigit by 2.
			}

			sum+= sumDig((int)lastDigit);

			value = value/10; // Truncates the last digit.
			// For example, if value is 123, after this iteration, it will be 12.
		}    
		if(sum % 10 != 0)
		{
			return false; 
		}
		
		return true;
	}

	//used in isValidIMEI
	public static int sumDig( int n) 
	{ 
		int sum = 0; 
		while(n > 0) 
		{ 
			sum += n % 10; 
			n /= 10; 
		}
		return sum; 
	} 
	/**
	 * Returns the digit that makes s pass a Luhn check when it is appended. Digits are taken as
	 * char minus '0', and the rightmost is doubled first. "7992739871" gives sum 67 and digit 3.
	 */
	public static String GetLuhnCheckDigit(String s) 
	{
		int sum = 0;
		int l = s.length();
		char[]c=s.toCharArray();
		//calc checksum
		boolean m = true;
		for(int i=l-1;i>=0;i--)
		{
			char t = (char) (c[i] - 48);
			//x2 on even odd checksum
			t=(m)?(char)(t*2):t;
			if(m && t>9){t-=9;}
			m=!m;
			sum+=t;
		}
		sum%=10; // expecting to be 0
		return (sum==0)?"0":(""+(10-sum));
	}

} // end of IMEIDialog
