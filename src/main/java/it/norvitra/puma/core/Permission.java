package it.norvitra.puma.core;

import java.io.Serializable;

/**
 * A permission of a user: company, division and area, stored in the permission columns P1, P2
 * and P3.
 */
public class Permission implements Serializable {
	private String company;
	private String division;
	private String area;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDivision() {
		return division;
	}

	public void setDivision(String division) {
		this.division = division;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}
}
