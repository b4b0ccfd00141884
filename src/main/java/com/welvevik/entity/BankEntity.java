/*
 * Plain mutable holder for one bank account entry: id, bank name, bank image reference, account
 * holder name and account number. Setters do no checks, so any value, including null or an empty
 * string, is stored and returned exactly as given.
 */
package com.welvevik.entity;

/* A receiving bank account of the company, as the bank list returns it */
public class BankEntity {
	private int id;
	private String bankName;
	private String bankImage;
	private String accountName;
	private String accountNumber;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankImage() {
		return bankImage;
	}

	public void setBankImage(String bankImage) {
		this.bankImage = bankImage;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}
}
