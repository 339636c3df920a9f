/*
 * Sends attendance-app commands to a SOAP service and hands the decoded reply to a registered
 * listener. Each public request method tries to cancel the previous task, packs the user's
 * credentials and a numbered sub-command into a tagged text frame, and starts a SoapAccessTask,
 * whose background step calls sendBase64. sendBase64, like send, shifts the frame's bytes with the
 * key-driven EncryptBytePlus and attaches a byte checksum. It then calls the service with
 * timeout-based retries, checks the reply's checksum and reverses the shift with DecryptBytePlus.
 * Results reach the IAsyncFetchListener callbacks, while failures leave an empty result and a
 * reason in the shared errormsg field; signout looks in a result for a server marker that clears
 * the stored login.
 */
package com.privatia.umsattendance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.EventListener;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * One instance tracks a single outstanding request in task. Starting any request cancels the one
 * before it, and AsyncTask then runs onCancelled instead of onPostExecute, so a cancelled
 * request's reply never reaches onComplete.
 */
public class WSMSoap {

    /**
     * Drops any registered listener, so later task callbacks are skipped by their null checks.
     */
    public void onCreate(Bundle savedInstanceState) {
        fetchListener = null;
    }

    /**
     * Last failure reason, shared between the worker thread and callers. It is cleared at the
     * start of each background run, then set to attempt;stage:exception text or to a checksum
     * message. An empty result together with a non-empty errormsg signals failure.
     */
    public String errormsg = "";
    /**
     * Key whose UTF-8 bytes drive the per-byte shifts in the encrypt and decrypt methods. Byte i
     * is shifted by an amount taken from key byte i mod key length, so both sides of the exchange
     * must use the same key.
     */
    private String mkey = "ENCRYPTION_KEY_PLACEHOLDER";
    /**
     * The endpoint can be overridden with the wsm.url system property; the literal applies only
     * when that property is unset.
     */
    private String serviceUrl = System.getProperty("wsm.url", "https://attendance.example/obe/wsm.asmx");
    /**
     * Most recent request; every request method replaces it after trying cancelTask on the
     * previous one.
     */
    private SoapAccessTask task;

    /**
     * Sums the bytes as unsigned values 0..255 and keeps the running total modulo 1000, so the
     * result is 0..999 and an empty array gives 0. For bytes {65, -1}: -1 becomes 255, and 65 +
     * 255 = 320 is returned. Both directions compare this value with the number carried in the
     * checksum tags.
     */
    public Integer ByteCheckSum(byte[] mbytes) {
        Integer rt = 0;
        Integer i = 0;
        for (i = 0; i<=mbytes.length-1; i++) {
            Integer bb = (int)mbytes[i];
            // Java bytes are signed; adding 256 maps -128..-1 to 128..255, so the bytes of
            // multibyte UTF-8 characters count by their unsigned value.
            if (bb<0) bb = bb + 256;
            rt = mod(rt+bb, 1000);
        }
        return rt;
    }

    /**
     * Frames the text, optionally shifts it, calls the p388476 operation and returns the verified,
     * optionally unshifted reply data. On any failure it returns an empty string and puts the
     * reason in errormsg. xInEn and xOutEn are sent to the service and also decide locally whether
     * the outgoing bytes are encrypted and the reply bytes decrypted; only the exact value Y turns
     * each on.
     */
    private String send(String xInEn, String xOutEn, String xsendTxt) {
        Integer stmp = 0;
        // The namespace and method name here must match the SOAPAction passed to call below.
        SoapObject request = new SoapObject("UMSATTENDANCE", "p388476");

        PropertyInfo pi1;
        pi1 = new PropertyInfo();
        pi1.setName("xInEn");
        pi1.setValue(xInEn);
        pi1.setType(String.class);
        request.addProperty(pi1);

        PropertyInfo pi0;
        pi0 = new PropertyInfo();
        pi0.setName("xOutEn");
        pi0.setValue(xOutEn);
        pi0.setType(String.class);
        request.addProperty(pi0);

        // Both start as the plain text. crypttxt stays that way when xInEn is not Y, and chkkeytxt
        // is later overwritten by reply parsing or cleared on failure.
        String chkkeytxt = xsendTxt;
        String crypttxt = xsendTxt;
        try {
            byte[] bText = xsendTxt.getBytes("UTF-8");
            // EncryptBytePlus changes only bytes 33..110 and maps them back into 33..110, leaving
            // every other byte as is. Valid UTF-8 therefore stays valid, and the String conversion
            // keeps the same bytes the checksum is taken from.
            if (xInEn.equals("Y")) {
                bText = this.EncryptBytePlus(bText);
                crypttxt = new String(bText, "UTF-8");
            }
            // The checksum covers the bytes actually sent, that is, after encryption when it is
            // on.
            stmp = this.ByteCheckSum(bText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Outgoing frame, e.g. unencrypted ABC has checksum 65+66+67 = 198 and becomes
        // #+inchksum#198#-inchksum##+indata#ABC#-indata#.
        String buildtxt = "#+inchksum#" + stmp.toString() + "#-inchksum#" +
                "#+indata#" + crypttxt + "#-indata#";

        PropertyInfo pi;
        pi = new PropertyInfo();
        pi.setName("xsendTxt");
        pi.setValue(buildtxt);
        pi.setType(String.class);
        request.addProperty(pi);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        // dotNet switches ksoap2 to the serialization style expected by .NET asmx web services.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // retry on socket timeout during the call, with longer timeouts each time
        Boolean TryAgain = false;
        // Occ counts attempts; TimeOutSet is the transport timeout in milliseconds, 3000 on the
        // first attempt.
        int Occ = 0;
        int TimeOutSet = 3000;
        do {
            Occ++;
            // A new transport is built for each attempt so that an enlarged timeout takes effect.
            HttpTransportSE trueAndroidTransport = new HttpTransportSE(serviceUrl, TimeOutSet);
            TryAgain = false;
            // srt records how far the attempt got (1: call, 2: getResponse, 3: toString, 4:
            // parsing) and prefixes the error text. Only stage 1 failures can be retried.
            String srt = "1:";
            try {
                trueAndroidTransport.call("UMSATTENDANCE/p388476", envelope);

                srt = "2:";
                // The cast requires a primitive (string) return value. Anything else throws
                // ClassCastException, which is caught below as a stage 2 failure with no retry.
                SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();

                srt = "3:";

                // Get the response
                String resultTxt = resultString.toString();

                srt = "4:";
                // The reply is expected to hold #+data#...#-data# and #+chksum#...#-chksum#. A
                // missing or non-numeric checksum makes parseInt throw, ending at stage 4 with an
                // empty result.
                chkkeytxt = this.GetValue("#+data#","#-data#", resultTxt);
                stmp = Integer.parseInt(this.GetValue("#+chksum#","#-chksum#", resultTxt));
                byte[] bRtnText = chkkeytxt.getBytes("UTF-8");

                // The checksum is checked on the data as received, before decryption, mirroring
                // the outgoing side where it is taken after encryption. Integer.equals compares
                // values, which matters because boxed Integers above 127 need not be the same
                // object.
                if (this.ByteCheckSum(bRtnText).equals(stmp)) {
                    if (xOutEn.equals("Y")) {
                        bRtnText = this.DecryptBytePlus(bRtnText);
                        chkkeytxt = new String(bRtnText, "UTF-8");
                    }
                } else {
                    errormsg = "Error client check sum";
                    chkkeytxt = "";
                }
            } catch (Exception e) {
                // Error text reads like 2;1:java.net.SocketTimeoutException... for a timeout on
                // the second attempt.
                errormsg = "" + Occ + ";" + srt +  e.toString();
                chkkeytxt = "";
                if (srt.equalsIgnoreCase("1:")) {
                    // Retries only when the call itself timed out, judged by the exception text
                    // containing SocketTimeout, and only after attempts 1 and 2. That allows at
                    // most three attempts, with timeouts of 3000, 10000 and 20000 ms.
                    if (Occ < 3 && errormsg.indexOf("SocketTimeout") >= 0) {
                        TryAgain = true;
                        if (Occ == 1) {
                            TimeOutSet = 10000;
                        } else if (Occ == 2) {
                            TimeOutSet = 20000;
                        }
                    }
                }
            }

        } while (TryAgain);

        // Empty whenever the last attempt ended in the catch or the checksum did not match. If a
        // retry succeeds, errormsg still holds the earlier attempt's text, so the result itself is
        // what shows success.
        return chkkeytxt;

    }

    /**
     * Same framing, encryption, checksum, retry and reply handling as send. The difference is that
     * the whole framed text is Base64-encoded and sent as xsendTxtbase64 to the p388476base64
     * operation. The reply is parsed as plain tagged text, not Base64-decoded.
     */
    private String sendBase64(String xInEn, String xOutEn, String xsendTxt) {
        Integer stmp = 0;
        SoapObject request = new SoapObject("UMSATTENDANCE", "p388476base64");

        PropertyInfo pi1;
        pi1 = new PropertyInfo();
        pi1.setName("xInEn");
        pi1.setValue(xInEn);
        pi1.setType(String.class);
        request.addProperty(pi1);

        PropertyInfo pi0;
        pi0 = new PropertyInfo();
        pi0.setName("xOutEn");
        pi0.setValue(xOutEn);
        pi0.setType(String.class);
        request.addProperty(pi0);

        String chkkeytxt = xsendTxt;
        String crypttxt = xsendTxt;
        try {
            byte[] bText = xsendTxt.getBytes("UTF-8");
            if (xInEn.equals("Y")) {
                bText = this.EncryptBytePlus(bText);
                crypttxt = new String(bText, "UTF-8");
            }
            stmp = this.ByteCheckSum(bText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String buildtxt = "#+inchksum#" + stmp.toString() + "#-inchksum#" +
                "#+indata#" + crypttxt + "#-indata#";
        // Stays empty only if UTF-8 were unsupported, and every Java platform is required to
        // support it.
        String strSendtxt = "";
        try {
            byte[] bText = buildtxt.getBytes("UTF-8");
            // Base64.DEFAULT wraps output lines at 76 characters and ends with a newline, so the
            // sent value carries those line breaks. The frame is encoded whole, tags included.
            strSendtxt = Base64.encodeToString(bText, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        pi1 = new PropertyInfo();
        pi1.setName("xsendTxtbase64");
        pi1.setValue(strSendtxt);
        pi1.setType(String.class);
        request.addProperty(pi1);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // retry on socket timeout during the call, with longer timeouts each time
        Boolean TryAgain = false;
        int Occ = 0;
        int TimeOutSet = 3000;
        do {
            Occ++;
            HttpTransportSE trueAndroidTransport = new HttpTransportSE(serviceUrl, TimeOutSet);
            TryAgain = false;
            String srt = "1:";
            try {
                trueAndroidTransport.call("UMSATTENDANCE/p388476base64", envelope);

                srt = "2:";
                SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();

                srt = "3:";

                // Get the response
                String resultTxt = resultString.toString();

                srt = "4:";
                chkkeytxt = this.GetValue("#+data#","#-data#", resultTxt);
                stmp = Integer.parseInt(this.GetValue("#+chksum#","#-chksum#", resultTxt));
                byte[] bRtnText = chkkeytxt.getBytes("UTF-8");

                if (this.ByteCheckSum(bRtnText).equals(stmp)) {
                    if (xOutEn.equals("Y")) {
                        bRtnText = this.DecryptBytePlus(bRtnText);
                        chkkeytxt = new String(bRtnText, "UTF-8");
                    }
                } else {
                    errormsg = "Error client check sum";
                    chkkeytxt = "";
                }
            } catch (Exception e) {
                errormsg = "" + Occ + ";" + srt +  e.toString();
                chkkeytxt = "";
                if (srt.equalsIgnoreCase("1:")) {
                    if (Occ < 3 && errormsg.indexOf("SocketTimeout") >= 0) {
                        TryAgain = true;
                        if (Occ == 1) {
                            TimeOutSet = 10000;
                        } else if (Occ == 2) {
                            TimeOutSet = 20000;
                        }
                    }
                }
            }

        } while (TryAgain);

        return chkkeytxt;

    }

    /**
     * Holds a single listener, and a new call replaces the old one. Running tasks read the field
     * when each callback fires, so they report to whichever listener is set at that moment.
     */
    public void setListener(IAsyncFetchListener listener) {
        fetchListener = listener;
    }

    /**
     * Login frame. Unlike the other requests it takes the user id (trimmed), password and source
     * directly from the caller instead of from a UserInfo, and it adds the app version tag. Like
     * every request it runs asynchronously, and the reply arrives through the listener.
     */
    public void AppLogin(String xUI, String xUP, String xUS) {
        try {
            // On the first request task is still null, so cancelTask throws and the empty catch
            // lets the new request start anyway. On later calls it cancels the previous task, so
            // only the newest reply reaches onComplete.
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#LOGIN#-CM#" +

                "#+V1##-V1#" +

                "#+UI#" + xUI.trim() + "#-UI#" +
                "#+UP#" + xUP + "#-UP#" +
                "#+US#" + xUS + "#-US#" +

                "#+APPV#ANDROID_APP_VER:1.90#-APPV#";

        // The command name selects the branch in SoapAccessTask.doInBackground. Both recognised
        // names lead to sendBase64 with encryption on in both directions.
        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 100, with the user id as EU and xStdno as the search text STXT. The tagged
     * credential block before V4 is the same in every P: and S: request.
     */
    public void AppCourseCOPO_Active(UserInfo _PhoneUser, String xStdno) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        // Inside V4 the fields use square-bracket markers such as [+C]...[-C], so they avoid the #
        // markers of the outer frame.
        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]100[-C][+EU]" + _PhoneUser.getUserID() + "[-EU][+STXT]" + xStdno + "[-STXT]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 101, passing xATTENDID as XID alongside the user id.
     */
    public void AppCourseCOPO_Att_Day(UserInfo _PhoneUser, String xATTENDID) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]101[-C][+EU]" + _PhoneUser.getUserID() + "[-EU][+XID]" + xATTENDID + "[-XID]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 103 carries vMATRIKID and vMATRIKID2 as VMID and VMID2, vATTENDSTATUS as VDES
     * and vPASS as VDES2. The user id goes both as EU and as VUPD.
     */
    public void AppCourseCOPO_Att_Attend(UserInfo _PhoneUser, String vMATRIKID, String vMATRIKID2, String vATTENDSTATUS, String vPASS) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]103[-C][+EU]" + _PhoneUser.getUserID() + "[-EU][+VMID]" + vMATRIKID + "[-VMID][+VMID2]" + vMATRIKID2 + "[-VMID2][+VDES]" + vATTENDSTATUS + "[-VDES][+VDES2]" + vPASS + "[-VDES2][+VUPD]" + _PhoneUser.getUserID() + "[-VUPD]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 109: xADMATRIKID as VMID, and the user id both as EU and VUPD.
     */
    public void AppGenerate_attendpass(UserInfo _PhoneUser, String xADMATRIKID) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]109[-C][+EU]" + _PhoneUser.getUserID() + "[-EU][+VMID]" + xADMATRIKID + "[-VMID][+VUPD]" + _PhoneUser.getUserID() + "[-VUPD]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 102 sends vIDx as VIDX, vSTDID as VMID, vAttendSTATUS as VDES, vAttendDATE as
     * VAD, vAttendCrm as VCRM and vATTENDACT as VACT. The user id goes as VUPD.
     */
    public void AppCourseCOPO_Att_day_Updt(UserInfo _PhoneUser, String vIDx, String vSTDID, String vAttendSTATUS, String vAttendDATE, String vAttendCrm, String vATTENDACT) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]102[-C][+VIDX]" + vIDx + "[-VIDX][+VMID]" + vSTDID + "[-VMID][+VDES]" + vAttendSTATUS + "[-VDES][+VUPD]" + _PhoneUser.getUserID() + "[-VUPD][+VAD]" + vAttendDATE + "[-VAD][+VCRM]" + vAttendCrm + "[-VCRM][+VACT]" + vATTENDACT + "[-VACT]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 104, with the user id and xCourseCRDID as XID.
     */
    public void AppCourseCOPO_Att_Check(UserInfo _PhoneUser, String xCourseCRDID) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }

        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]104[-C][+EU]" + _PhoneUser.getUserID() + "[-EU][+XID]" + xCourseCRDID + "[-XID]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 107. Here xStdno travels as XID, whereas sub-command 100 sends a parameter of
     * the same name as STXT.
     */
    public void AppCourseCOPO_Att_StdD(UserInfo _PhoneUser, String xStdno) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]107[-C][+EU]" + _PhoneUser.getUserID() + "[-EU][+XID]" + xStdno + "[-XID]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 105: vCARDID in VD1, vNFCID in VD2 and the user id as VUPD.
     */
    public void AppUser_SetStudentCardNFCID(UserInfo _PhoneUser, String vCARDID, String vNFCID) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]105[-C][+VD1]" + vCARDID + "[-VD1][+VD2]" + vNFCID + "[-VD2][+VUPD]" + _PhoneUser.getUserID() + "[-VUPD]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 108, with vPHONEID in VD1 and the user id as VUPD.
     */
    public void AppUser_ApprovePhoneId(UserInfo _PhoneUser, String vPHONEID) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]108[-C][+VD1]" + vPHONEID + "[-VD1][+VUPD]" + _PhoneUser.getUserID() + "[-VUPD]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 106, with vPHONEID in VD1 and xNFCID in VD2. V4 carries no user id here, only
     * the credential block does.
     */
    public void App_student_fdbynfcid(UserInfo _PhoneUser, String vPHONEID, String xNFCID) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]106[-C][+VD1]" + vPHONEID + "[-VD1][+VD2]" + xNFCID + "[-VD2]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 110, with only the user id (EU) inside V4.
     */
    public void App_GenerateDigitalidpass(UserInfo _PhoneUser) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]110[-C][+EU]" + _PhoneUser.getUserID() + "[-EU]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 111, the same shape as 110.
     */
    public void App_DeactivateDigitalidpass(UserInfo _PhoneUser) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]111[-C][+EU]" + _PhoneUser.getUserID() + "[-EU]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 112 appends the user code wrapped in <L>...</L> right after the scanned id
     * inside VD1. The S: variant 206 wraps it in <M> instead.
     */
    public void AppUser_ScanQRCode_Att(UserInfo _PhoneUser, String xScanID) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]112[-C][+VD1]" + xScanID + "<L>" + _PhoneUser.getUserCode() + "</L>[-VD1][+VUPD]" + _PhoneUser.getUserID() + "[-VUPD]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 113, with xCRMCODE as the search text STXT.
     */
    public void AppClassroom_search(UserInfo _PhoneUser, String xCRMCODE) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]113[-C][+EU]" + _PhoneUser.getUserID() + "[-EU][+STXT]" + xCRMCODE + "[-STXT]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 114, with vCRM_DETAIL in VD1 and xBSID in VD2.
     */
    public void App_classroom_fd(UserInfo _PhoneUser, String vCRM_DETAIL, String xBSID) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]114[-C][+VD1]" + vCRM_DETAIL + "[-VD1][+VD2]" + xBSID + "[-VD2]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 115 sends vMajorMinor in VD1, with the user id as EU.
     */
    public void App_Beacon_Src(UserInfo _PhoneUser, String vMajorMinor) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]115[-C][+EU]" + _PhoneUser.getUserID() + "[-EU][+VD1]" + vMajorMinor + "[-VD1]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 118 sends the latitude in VD1 and the longitude in VD2 as the caller's strings,
     * unconverted, plus the user id as VUPD.
     */
    public void AppUser_GPS_save(UserInfo _PhoneUser, String vLatitude, String vLongitude) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]118[-C][+VD1]" + vLatitude + "[-VD1][+VD2]" + vLongitude + "[-VD2][+VUPD]" + _PhoneUser.getUserID() + "[-VUPD]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 116, with vBEACONID in VD1 and the user id as VUPD.
     */
    public void AppUser_Beacon_Att(UserInfo _PhoneUser, String vBEACONID) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]116[-C][+VD1]" + vBEACONID + "[-VD1][+VUPD]" + _PhoneUser.getUserID() + "[-VUPD]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 117, with the user id only.
     */
    public void App_GenerateAppPass(UserInfo _PhoneUser) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#P:P_C_APP_CMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]117[-C][+EU]" + _PhoneUser.getUserID() + "[-EU]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * S: requests use the CM value S:P_C_APP_SCMD and sub-command codes 200..209. This one, 200,
     * has the same shape as 100, with xStdno as STXT.
     */
    public void SAppCourseCOPO_ByStudent(UserInfo _PhoneUser, String xStdno) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#S:P_C_APP_SCMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]200[-C][+EU]" + _PhoneUser.getUserID() + "[-EU][+STXT]" + xStdno + "[-STXT]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 201 passes xATTENDID as XID.
     */
    public void SAppCourseCOPO_Att_StdD(UserInfo _PhoneUser, String xATTENDID) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#S:P_C_APP_SCMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]201[-C][+EU]" + _PhoneUser.getUserID() + "[-EU][+XID]" + xATTENDID + "[-XID]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 202, with the user id only; the S: counterpart of 110.
     */
    public void SApp_GenerateDigitalidpass(UserInfo _PhoneUser) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#S:P_C_APP_SCMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]202[-C][+EU]" + _PhoneUser.getUserID() + "[-EU]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 203, with the user id only; the S: counterpart of 111.
     */
    public void SApp_DeactivateDigitalidpass(UserInfo _PhoneUser) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#S:P_C_APP_SCMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]203[-C][+EU]" + _PhoneUser.getUserID() + "[-EU]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 204, with the user id only.
     */
    public void SApp_GeneratePhoneID(UserInfo _PhoneUser) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#S:P_C_APP_SCMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]204[-C][+EU]" + _PhoneUser.getUserID() + "[-EU]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 205 adds vPhoneID under its own PID marker.
     */
    public void SApp_VerifyPhoneID(UserInfo _PhoneUser, String vPhoneID) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#S:P_C_APP_SCMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]205[-C][+EU]" + _PhoneUser.getUserID() + "[-EU][+PID]" + vPhoneID + "[-PID]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 206: the scan id followed by the user code in <M>...</M> inside VD1, with the
     * user id as VUPD.
     */
    public void SAppUser_ScanQRCode_Att(UserInfo _PhoneUser, String vScanID) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#S:P_C_APP_SCMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]206[-C][+VD1]" + vScanID + "<M>" + _PhoneUser.getUserCode() + "</M>[-VD1][+VUPD]" + _PhoneUser.getUserID() + "[-VUPD]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 207, with the user id only; the S: counterpart of 117.
     */
    public void SApp_GenerateAppPass(UserInfo _PhoneUser) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#S:P_C_APP_SCMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]207[-C][+EU]" + _PhoneUser.getUserID() + "[-EU]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 208 puts vMajorMinor plus the <M>-wrapped user code in VD1. The P: beacon
     * request 116 sends only the id there.
     */
    public void SAppUser_Beacon_Att(UserInfo _PhoneUser, String vMajorMinor) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#S:P_C_APP_SCMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]208[-C][+VD1]" + vMajorMinor + "<M>" + _PhoneUser.getUserCode() + "</M>[-VD1][+VUPD]" + _PhoneUser.getUserID() + "[-VUPD]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sub-command 209, the S: counterpart of 118.
     */
    public void SAppUser_GPS_save(UserInfo _PhoneUser, String vLatitude, String vLongitude) {
        try {
            cancelTask();
        } catch (Exception e) {
            // Do nothing.
        }
        String tmpsnd = "";

        tmpsnd = "#+CM#S:P_C_APP_SCMD#-CM#" +

                "#+V1##-V1#" +
                "#+V2##-V2#" +
                "#+V3##-V3#" +

                "#+UI#" + _PhoneUser.getUserCode() + "#-UI#" +
                "#+UID#" + _PhoneUser.getUserID() + "#-UID#" +
                "#+UP#" + _PhoneUser.getUserPwd() + "#-UP#" +
                "#+US#" + _PhoneUser.getSourceLogin() + "#-US#" +
                "#+ULP#" + _PhoneUser.getLocalPass() + "#-ULP#" +

                "#+V4#[+C]209[-C][+VD1]" + vLatitude + "[-VD1][+VD2]" + vLongitude + "[-VD2][+VUPD]" + _PhoneUser.getUserID() + "[-VUPD]#-V4#";

        String tmpCommand = "p388476";
        task = new SoapAccessTask();
        task.execute(tmpCommand, tmpsnd);
    }

    /**
     * Sets the task's own flag, then asks AsyncTask to cancel with interruption, so onCancelled
     * runs on the UI thread instead of onPostExecute. It throws NullPointerException before any
     * request has been made, which is why every caller wraps it.
     */
    public void cancelTask() {
        task.cancelTask();
        task.cancel(true);
    }

    /**
     * Remainder that is never negative for positive n. For mod(-7, 10), -7 % 10 is -7, then 10 +
     * -7 = 3. The shift code relies on this because key bytes are signed.
     */
    private int mod(int x, int n) {
        int m = x % n;
        return m < 0 ? n + m : m;
    }

    /**
     * Shifts each byte in 33..110 up by an offset of 0..9 taken from the key byte at the same
     * position modulo the key length. Results above 110 wrap back to start at 33. Other bytes pass
     * through unchanged, including every byte of a multibyte UTF-8 character, which is negative as
     * a Java byte. Shifted values stay in 33..110, so DecryptBytePlus with the same key restores
     * the input, and the work is done on a clone, leaving the caller's array intact.
     */
    public byte[] EncryptBytePlus(byte[] bTxtX) {
        String keyX = mkey;
        byte[] xtxtx = bTxtX.clone();
        byte[] Rtnbytes = xtxtx;
        byte[] keybytes = null;
        try {
            keybytes = keyX.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int i;
        int v;
        int k = 0;
        int wkStart = 0;
        byte Val;
        int lengx = bTxtX.length;
        int lengKY = keybytes.length;

        for (i=wkStart; i<=lengx-1; i++) {
            Val = xtxtx[i];
            // k advances for every byte, shifted or not, so the key position follows the byte
            // index. DecryptBytePlus walks the same positions.
            v = mod(k, lengKY);

            // only bytes in 33..110 are shifted, wrapping back into that range
            if (32<Val && Val<=110) {
                // Example with an offset of 7: 108 + 7 = 115 exceeds 110 and becomes 115 mod 110 +
                // 32 = 37, while 40 + 7 = 47 stays. The sum is at most 110 + 9 = 119, below 127,
                // so the byte cast cannot overflow before the check.
                Val = (byte) (Val + mod(keybytes[v], 10));
                if (Val > 110)
                    Val = (byte) (mod(Val, 110) + 32);
            }
            Rtnbytes[i-wkStart] = Val;
            k++;
        }
        return Rtnbytes;
    }

    /**
     * Runs the same shift as EncryptBytePlus but returns a trace instead of bytes. Each byte adds
     * a comma and, when shifted, ( then the input then +offset, or #110 on wrap; then = and the
     * result. With offset 3, bytes 40 and 10 give ,(40+3=43,=10.
     */
    public String EncryptBytePlusTest(byte[] bTxtX) {
        String keyX = mkey;
        byte[] xtxtx = bTxtX.clone();
        byte[] Rtnbytes = xtxtx;
        byte[] keybytes = null;
        try {
            keybytes = keyX.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int i;
        int v;
        int k = 0;
        int wkStart = 0;
        byte Val;
        String RtnValx = "";
        int lengx = bTxtX.length;
        int lengKY = keybytes.length;

        for (i=wkStart; i<=lengx-1; i++) {
            Val = xtxtx[i];
            v = mod(k, lengKY);

            RtnValx = RtnValx + ",";
            if (32<Val && Val<=110) {
                int tixx = mod(keybytes[v], 10);
                int sum = Val + tixx;
                if (sum > 110) {
                    RtnValx = RtnValx + "(" +  Val + "#110";
                    Val = (byte) (mod(sum, 110) + 32);
                } else {
                    RtnValx = RtnValx + "(" +  Val + "+" + tixx;
                    Val = (byte) sum;
                }
            }
            Rtnbytes[i-wkStart] = Val;
            RtnValx = RtnValx + "=" + Val;
            k++;
        }
        return RtnValx;
    }

    /**
     * Trace form of DecryptBytePlus. Each byte adds a comma; on wrap it then adds 110-, the
     * already reduced value and =; the final value comes last. Unwrapped bytes show only their
     * result. With offset 7, byte 37 gives ,110-30=108.
     */
    public String DecryptBytePlusTest(byte[] bTxtX) {
        String keyX = mkey;
        byte[] xtxtx = bTxtX.clone();
        byte[] Rtnbytes = xtxtx;
        byte[] keybytes = null;
        try {
            keybytes = keyX.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int i;
        int v;
        int k = 0;
        int wkStart = 0;
        byte Val;
        String RtnValx = "";
        int lengx = bTxtX.length;
        int lengKY = keybytes.length;

        for (i=wkStart; i<=lengx-1; i++) {
            Val = xtxtx[i];
            v = mod(k, lengKY);

            RtnValx = RtnValx + ",";
            if (32<Val && Val<=110) {
                int tixx = mod(keybytes[v], 10);
                Val = (byte) (Val - tixx);
                if (Val <= 32) {
                    RtnValx = RtnValx + 110 + "-" + Val + "=";
                    Val = (byte) (110 + Val - 32);
                }
            }
            Rtnbytes[i-wkStart] = Val;
            RtnValx = RtnValx + Val;
            k++;
        }
        return RtnValx;
    }

    /**
     * Inverse of EncryptBytePlus for the same key and positions. Bytes 33..110 are shifted down by
     * the key offset, and values that fall to 32 or below are lifted by 78 (110 - 32). With offset
     * 7, 37 - 7 = 30 and then 110 + 30 - 32 = 108, undoing the encrypt example; 47 - 7 = 40 needs
     * no wrap.
     */
    public byte[] DecryptBytePlus(byte[] bTxtX) {
        String keyX = mkey;
        byte[] xtxtx = bTxtX.clone();
        byte[] Rtnbytes = xtxtx;
        byte[] keybytes = null;
        try {
            keybytes = keyX.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int i;
        int v;
        int k = 0;
        int wkStart = 0;
        byte Val;
        int lengx = bTxtX.length;
        int lengKY = keybytes.length;

        for (i=wkStart; i<=lengx-1; i++) {
            Val = xtxtx[i];
            v = mod(k, lengKY);

            if (32<Val && Val<=110) {
                // The difference is at least 33 - 9 = 24, so the byte cast keeps the value and the
                // wrap test sees the true number.
                Val = (byte) (Val - mod(keybytes[v], 10));
                if (Val <= 32)
                    Val = (byte) (110 + Val - 32);
            }
            Rtnbytes[i-wkStart] = Val;
            k++;
        }

        return Rtnbytes;
    }

    /**
     * Returns the text between the first start marker and the first end marker, or an empty string
     * when the end marker is missing or does not come after the start marker. For
     * #+chksum#198#-chksum# with the chksum markers the result is 198.
     */
    public String GetValue(String vStartStr, String vEndStr, String vTxt) {
        int sStart;
        int sEnd;
        sStart = vTxt.indexOf(vStartStr);
        sEnd = vTxt.indexOf(vEndStr);
        String rTxt = "";
        if (sEnd > sStart) rTxt = vTxt.substring(sStart+vStartStr.length(), sEnd);
        return rTxt;
    }

    //---------------------------------------------------------------
    //Events
    //---------------------------------------------------------------

    public interface IAsyncFetchListener extends EventListener {

        /**
         * Called on the UI thread before the background request starts.
         */
        void onInit();
        /**
         * Receives the decoded reply on the UI thread. An empty string means the request failed,
         * and errormsg holds the reason.
         */
        void onComplete(String result);
        /**
         * Called instead of onComplete when the task was cancelled, for example because a newer
         * request was started.
         */
        void onCancelled();
        /**
         * Called from the worker thread, not the UI thread, when an exception escapes the send
         * step. onComplete still follows with an empty result.
         */
        void onError(Throwable e);

    }

    //---------------------------------------------------------------
    //Private classes
    //---------------------------------------------------------------

    private IAsyncFetchListener fetchListener;

    /**
     * Takes the command name and the frame as its two string parameters and runs the SOAP exchange
     * off the UI thread. Each lifecycle stage is forwarded to fetchListener, with a null check
     * every time since the listener may be unset.
     */
    private class SoapAccessTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fetchListener != null) {
                fetchListener.onInit();
            }
        }

        @Override
        protected String doInBackground(String... myparams)
        {
            String strX;
            String tmpRtn = "";
            // Clearing here makes errormsg describe only the request this task runs.
            errormsg = "";

            try {
                // Strings are compared by reference here. The request methods pass the literal
                // p388476, and identical literals are the same interned object in Java, so the
                // branch is taken. Any other name returns an empty string without contacting the
                // service.
                if (myparams[0] == "p388476") {
                    strX = myparams[1];
                    tmpRtn = sendBase64("Y", "Y", strX);
                }
                if (myparams[0] == "p388476base64") {
                    strX = myparams[1];
                    tmpRtn = sendBase64("Y", "Y", strX);
                }
            } catch (Exception e) {
                if (fetchListener != null) {
                    fetchListener.onError(e);
                }
            }

            return tmpRtn;
        }

        @Override
        protected void onPostExecute(String result) {
            if (fetchListener != null) {
                // AsyncTask calls this on the UI thread only when the task was not cancelled.
                fetchListener.onComplete(result);
            }
        }

        @Override
        protected void onCancelled() {
            if (fetchListener != null) {
                fetchListener.onCancelled();
            }
        }

        private boolean isTaskCancelled = false;

        public void cancelTask() {
            isTaskCancelled = true;
        }

        private boolean isTaskCancelled() {
            return isTaskCancelled;
        }
    }

    //---------------------------------------------------------------
    public boolean signout(String result, Context context) {

        // Returns true and sends the user back to the login screen when the reply contains the
        // server's sign-out marker; otherwise it returns false and changes nothing. The saved
        // password and saved-login entries are removed before the login screen starts.
        if (result.indexOf("ERROR20210801")>=0) {

            // MySetting is opened, used and closed in that order around the two deletions.
            MySetting ms = new MySetting(context);
            ms.open();
            ms.deleteEntry("USERPWD");
            ms.deleteEntry("SAVELOGIN");
            ms.close();

            // With FLAG_ACTIVITY_CLEAR_TOP, if a LoginActivity is already in the task, the
            // activities above it are finished and it comes to the front.
            Intent intent = new Intent(context, LoginActivity.class);
            // clear back stack
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // start your next activity
            context.startActivity(intent);

            return true;

        } else {

            return false;

        }

    }

}
