package com.lanvino.common.controller.callhead

private const val TAG = "CallHeadController"
