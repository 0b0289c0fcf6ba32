/*
 * Turns a failed BillingResult into an exception whose message carries its response code and debug
 * text.
 */
package com.gmail.side.junktown.sdkbox.plugin

import com.android.billingclient.api.BillingResult

class BillingException(billingResult: BillingResult) :
    Exception("Billing failed. code = ${billingResult.responseCode}, message = ${billingResult.debugMessage}")
