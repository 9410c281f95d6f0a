/*
 * Models an SDK account and the rules for naming it. One account value is picked by a fixed
 * priority: username, then phone, then email, then anonymity. getAccountName returns that value,
 * getName puts a non-blank nickname ahead of it, and getKey builds a cached "type:value" key in
 * the same order, with uid as a last resort. checkAccountType sorts a raw account string into the
 * Account_* codes.
 */
package com.brinofen.msdk;

import com.brinofen.msdk.utils.StringUtils;

public class SDKUser
{
  public static final String Key_TypeAnonymity =  "anonymity"; // 匿名
  public static final String Key_TypeUsername =  "username";   // 用户名
  public static final String Key_TypePhone =  "phone";         // 电话号码
  public static final String Key_TypeEmail =  "email";         // 电子邮箱
  /*
   * 登陆用户名类型
   */
  public static final int Account_BadWord = -1;// 不合法字符
  public static final int Account_ErrorLen = 0;   // 长度错误
  public static final int Account_Username = 1;   // 用户名
  public static final int Account_Phone = 2;      // 电话
  public static final int Account_Email = 3;      // 邮箱 

  public String getKey()
  {
    // The key is built once and kept, so later changes to username, phone, email or anonymity do
    // not alter it. Setting a blank key makes the next call rebuild it.
    if (StringUtils.isBlank(this.key)) {
      this.key = buildKey();
    }
    return this.key;
  }
  
  public void setKey(String key)
  {
    this.key = key;
  }
  
  public String getUid()
  {
    return uid;
  }
  
  public void setUid(String uid)
  {
    this.uid = uid;
  }
  
  public String getSession()
  {
    return session;
  }
  
  public void setSession(String session)
  {
    this.session = session;
  }
  
  public String getNickname()
  {
    return nickname;
  }
  
  public void setNickname(String nickname)
  {
    this.nickname = nickname;
  }
  
  public String getAnonymity()
  {
    return anonymity;
  }

  public void setAnonymity(String anonymity)
  {
    this.anonymity = anonymity;
  }

  public Integer getIs_adult()
  {
    return is_adult;
  }
  
  public void setIs_adult(Integer is_adult)
  {
    this.is_adult = is_adult;
  }
  
  public Integer getIs_phone()
  {
    return is_phone;
  }
  
  public void setIs_phone(Integer is_phone)
  {
    this.is_phone = is_phone;
  }
  
  public Integer getIs_email()
  {
    return is_email;
  }

  public void setIs_email(Integer is_email)
  {
    this.is_email = is_email;
  }
  
  public Integer getPt_vip()
  {
    return pt_vip;
  }
  
  public void setPt_vip(Integer pt_vip)
  {
    this.pt_vip = pt_vip;
  }
  
  public String getUsername()
  {
    return username;
  }
  
  public void setUsername(String username)
  {
    this.username = username;
  }
  
  public String getPhone()
  {
    return phone;
  }
  
  public void setPhone(String phone)
  {
    this.phone = phone;
  }
  
  public String getEmail()
  {
    return email;
  }
  
  public void setEmail(String email)
  {
    this.email = email;
  }
  
  public String getPassword()
  {
    return password;
  }
  
  public void setPassword(String password)
  {
    this.password = password;
  }
  
  ///////////////////////////////////////////////////////////////////////////////////

  public static int checkAccountType(String account)
  {
    int _result;
    // Checks run in order and the first match wins. Length comes first, so null, or a string
    // outside 6 to 80 characters such as "abc12" (5 chars), gives Account_ErrorLen.
    if ((account == null) || (account.length() < 6) || (account.length() > 80)) {
      _result = Account_ErrorLen;
    }
    else if ((account.contains("|")) || (account.contains("#"))) {
      _result = Account_BadWord;
    }
    else if (StringUtils.isNumeric(account)) {
      _result = Account_Phone;
    }
    else
    {
      if (StringUtils.isEmail(account)) {
        _result = Account_Email;
      }
      else
      {
        // A string that passes the length and character checks but matches none of the three
        // formats still ends as Account_BadWord.
        if (StringUtils.isUsername(account))
          _result = Account_Username;
        else
          _result = Account_BadWord;
      }
    }
    return _result;
  }

  ///////////////////////////////////////////////////////////////////////////////////

  public String getAccountName()
  {
    if (StringUtils.isNotBlank(this.username)) {
      return this.username;
    }
    if (StringUtils.isNotBlank(this.phone)) {
      return this.phone;
    }
    if (StringUtils.isNotBlank(this.email)) {
      return this.email;
    }
    // Falls back to anonymity even when it is blank or null, so the result can be null.
    return this.anonymity;
  }
  
  public String getName()
  {
    if (StringUtils.isNotBlank(this.nickname)) {
      return this.nickname;
    }
    return getAccountName();
  }
  
  private String buildKey()
  {
    if (StringUtils.isNotBlank(this.username)) {
      // For example, username "alice" gives "username:alice".
      return String.format("%s:%s", Key_TypeUsername, this.username);
    }
    if (StringUtils.isNotBlank(this.phone)) {
      return String.format("%s:%s", Key_TypePhone, this.phone);
    }
    if (StringUtils.isNotBlank(this.email)) {
      return String.format("%s:%s", Key_TypeEmail, this.email);
    }
    if (StringUtils.isNotBlank(this.anonymity)) {
      return String.format("%s:%s", Key_TypeAnonymity, this.anonymity);
    }
    // When every named field is blank the uid is used; a null uid gives "uid:null", since
    // String.format prints null as that text.
    return String.format("uid:%s", this.uid);
  }

  private String key;
  private String uid;
  private String session;
  private String nickname;
  private String anonymity;
  private Integer is_adult;
  private Integer is_phone;
  private Integer is_email;
  private Integer pt_vip;
  private String username;
  private String phone;
  private String email;
  private String password;
}
