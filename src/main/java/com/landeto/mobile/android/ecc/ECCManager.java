/*
 * Keeps, in one shared instance, the lists of email plans, credit infos and available domains,
 * along with the user's current pick from each and a chosen email address. Callers load each list
 * with its setter and read the picks back later. A plan pick and a credit-info pick exclude each
 * other, because setting one clears the other. Lists are stored and returned by reference, so
 * changes the caller makes to a list show up here.
 */
package com.landeto.mobile.android.ecc;

import com.landeto.mobile.android.ecc.core.ECCAvailableEmailDomain;
import com.landeto.mobile.android.ecc.core.ECCEmailCreditInfo;
import com.landeto.mobile.android.ecc.core.ECCEmailPlan;

import java.util.ArrayList;

public class ECCManager {

    private static ECCManager instance;

    /**
     * Creation happens under the class lock, and the null check is repeated inside it, so two
     * threads that race through getInstance still create only one manager.
     */
    public static void initializeInstance() {
        synchronized (ECCManager.class) {
            if (instance == null)
                instance = new ECCManager();
        }
    }

    public static ECCManager getInstance() {
        // This unlocked check is only a fast path; the locked re-check in initializeInstance
        // decides whether an object is created.
        if (instance == null)
            // Initialize if not already done
            initializeInstance();

        return instance;
    }

    private ArrayList<ECCEmailPlan> mEmailPlanList = new ArrayList<ECCEmailPlan>();
    private ECCEmailPlan mSelectedEmailPlan;

    private ArrayList<ECCEmailCreditInfo> mEmailCreditInfoList = new ArrayList<ECCEmailCreditInfo>();
    private ECCEmailCreditInfo mSelectedEmailCreditInfo;

    private ArrayList<ECCAvailableEmailDomain> mAvailableDomainList = new ArrayList<ECCAvailableEmailDomain>();
    private ECCAvailableEmailDomain mSelectedDomain;

    private String mSelectedEmailAddress;

    /**
     * Replaces the empty default list with the caller's list object itself; passing null leaves
     * this getter returning null.
     */
    public void setEmailPlanList(ArrayList<ECCEmailPlan> emailPlanList) {
        mEmailPlanList = emailPlanList;
    }

    public ArrayList<ECCEmailPlan> getEmailPlanList() {
        return mEmailPlanList;
    }

    public void setEmailCreditInfoList(ArrayList<ECCEmailCreditInfo> emailCreditList) {
        mEmailCreditInfoList = emailCreditList;
    }

    public void setAvailableDomainList(ArrayList<ECCAvailableEmailDomain> availableDomainList) {
        mAvailableDomainList = availableDomainList;
    }

    public ArrayList<ECCAvailableEmailDomain> getAvailableDomainList() {
        return mAvailableDomainList;
    }

    /**
     * Picking a plan drops any picked credit info, and setSelectedEmailCreditInfo does the
     * reverse, so at most one of the two is non-null at a time.
     */
    public void setSelectedEmailPlan(ECCEmailPlan emailPlan) {
        mSelectedEmailPlan = emailPlan;
        mSelectedEmailCreditInfo = null;
    }

    public ECCEmailPlan getSelectedEmailPlan() {
        return mSelectedEmailPlan;
    }

    public void setSelectedEmailCreditInfo(ECCEmailCreditInfo emailCredit) {
        mSelectedEmailCreditInfo = emailCredit;
        mSelectedEmailPlan = null;
    }

    public ECCEmailCreditInfo getSelectedEmailCreditInfo() {
        return mSelectedEmailCreditInfo;
    }

    public void setSelectedDomain(ECCAvailableEmailDomain selectedDomain) {
        mSelectedDomain = selectedDomain;
    }

    public ECCAvailableEmailDomain getSelectedDomain() {
        return mSelectedDomain;
    }

    public void setSelectedEmailAddress(String emailAddress) {
        mSelectedEmailAddress = emailAddress;
    }

    public String getSelectedEmailAddress() {
        return mSelectedEmailAddress;
    }
}
