package com.evrevel.dawn;

import com.evrevel.igl.iglActivity;

public class DawnActivity extends iglActivity {
	static {
		System.loadLibrary("dawn");
	}
}
