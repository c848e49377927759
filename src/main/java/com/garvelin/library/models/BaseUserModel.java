/*
 * Holds the user account fields shared by the create and enroll request models, which are filled
 * from a fluent Builder. Callers chain setters on one Builder and then call buildCreateUserModel
 * or buildEnrollUserModel, whose constructors pass the builder up to this one. The Builder carries
 * more fields than this class: this constructor copies only the shared ones and leaves date of
 * birth, provider code, news opt-in and mobile phone to a subclass.
 */
package com.garvelin.library.models;

import com.garvelin.data.gkmodels.GKAddress;

import java.util.Date;
import java.util.List;

public class BaseUserModel {

  protected String firstName;
  protected String lastName;
  protected String email;
  protected GKAddress address;
  /**
   * Holds the same list instance that was given to the builder, not a copy, so later changes to
   * that list show here.
   */
  protected List<String> consents;
  protected String password;
  protected String tod;
  protected String mrn;
  protected String countryOfResidence;
  protected String guardianEmail;
  protected String guardianFirstName;
  protected String guardianLastName;
  protected boolean receiveSms;

  /**
   * Each setter stores its argument and returns the same builder so calls can chain; an unset
   * field stays null, or false for the two booleans.
   */
  public static class Builder {

    String mFirstName;
    String mLastName;
    String mEmail;
    GKAddress mAddress;
    List<String> mConsents;
    String mPassword;
    boolean mReceiveSms;
    String mMrn;
    String mTod;
    String mCountryOfResidence;
    String mGuardianEmail;
    String mGuardianFirstName;
    String mGuardianLastName;

    /**
     * The base constructor does not read these four fields; CreateUserModel copies them into its
     * own fields.
     */
    Date mDateOfBirth;
    String mProviderCode;
    boolean mSendNews;
    String mMobilePhone;

    public Builder firstName(String firstName) {
      mFirstName = firstName;
      return this;
    }

    public Builder lastName(String lastName) {
      mLastName = lastName;
      return this;
    }

    public Builder email(String email) {
      mEmail = email;
      return this;
    }

    public Builder address(GKAddress address) {
      mAddress = address;
      return this;
    }

    public Builder consents(List<String> consents) {
      mConsents = consents;
      return this;
    }

    public Builder password(String password) {
      mPassword = password;
      return this;
    }

    public Builder receiveSms(boolean receiveSms) {
      mReceiveSms = receiveSms;
      return this;
    }

    public Builder mrn(String mrn) {
      mMrn = mrn;
      return this;
    }

    public Builder guardianEmail(String guardianEmail) {
      mGuardianEmail = guardianEmail;
      return this;
    }

    public Builder guardianFirstName(String guardianFirstName) {
      mGuardianFirstName = guardianFirstName;
      return this;
    }

    public Builder guardianLastName(String guardianLastName) {
      mGuardianLastName = guardianLastName;
      return this;
    }

    public Builder tod(String tod) {
      mTod = tod;
      return this;
    }

    public Builder countryOfResidence(String countryOfResidence) {
      mCountryOfResidence = countryOfResidence;
      return this;
    }

    public Builder dateOfBirth(Date dob) {
      mDateOfBirth = dob;
      return this;
    }

    public Builder providerCode(String providerCode) {
      mProviderCode = providerCode;
      return this;
    }

    public Builder sendNews(boolean sendNews) {
      mSendNews = sendNews;
      return this;
    }

    public Builder mobilePhone(String mobilePhone) {
      mMobilePhone = mobilePhone;
      return this;
    }

    /**
     * Both build methods can be called on the same builder, giving two models built from one set
     * of values.
     */
    public CreateUserModel buildCreateUserModel() {
      return new CreateUserModel(this);
    }

    public EnrollUserModel buildEnrollUserModel() {
      return new EnrollUserModel(this);
    }

  }

  public BaseUserModel(Builder builder) {
    firstName = builder.mFirstName;
    lastName = builder.mLastName;
    email = builder.mEmail;
    address = builder.mAddress;
    consents = builder.mConsents;
    password = builder.mPassword;
    receiveSms = builder.mReceiveSms;
    mrn = builder.mMrn;
    tod = builder.mTod;
    countryOfResidence = builder.mCountryOfResidence;
    guardianEmail = builder.mGuardianEmail;
    guardianFirstName = builder.mGuardianFirstName;
    guardianLastName = builder.mGuardianLastName;
  }

}
