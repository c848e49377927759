/*
 * User-creation request model: the base constructor copies the shared fields from the Builder,
 * then this one adds date of birth, provider code, news opt-in and phone, and the getters expose
 * them read-only.
 */
package com.garvelin.library.models;

import com.garvelin.data.gkmodels.GKAddress;

import java.util.Date;
import java.util.List;

public class CreateUserModel extends BaseUserModel {

  private final Date dob;
  private final String providerCode;
  private final boolean sendNews;
  private final String phone;
  /**
   * Declares its own receiveSms, which hides the base field; both get the same builder value, and
   * isReceiveSms reads this one.
   */
  private final boolean receiveSms;

  /**
   * Protected; Builder.buildCreateUserModel is the shown way to make one.
   */
  protected CreateUserModel(Builder builder) {
    super(builder);
    dob = builder.mDateOfBirth;
    providerCode = builder.mProviderCode;
    sendNews = builder.mSendNews;
    phone = builder.mMobilePhone;
    receiveSms = builder.mReceiveSms;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getEmail() {
    return email;
  }

  public GKAddress getAddress() {
    return address;
  }

  public List<String> getConsents() {
    return consents;
  }

  public String getPassword() {
    return password;
  }

  public boolean isReceiveSms() {
    return receiveSms;
  }

  public String getMrn() {
    return mrn;
  }

  public String getGuardianEmail() {
    return guardianEmail;
  }

  public Date getDob() {
    return dob;
  }

  public String getProviderCode() {
    return providerCode;
  }

  public boolean isSendNews() {
    return sendNews;
  }

  public String getPhone() {
    return phone;
  }

  public String getTod() {
    return tod;
  }

  public String getCountryOfResidence() {
    return countryOfResidence;
  }

}
