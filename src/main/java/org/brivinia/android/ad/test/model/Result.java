/*
 * Holds a question's aggregate results: a vote count, the average slider value, the offered links
 * and the one selected.
 */
package org.brivinia.android.ad.test.model;

import java.util.Vector;

public class Result {
	private int amountVotes;
	private double sliderAverage;
	private Vector<Link> links;
	private Link selectedLink;

	public int getAmountVotes() {
		return amountVotes;
	}

	public void setAmountVotes(int amountVotes) {
		this.amountVotes = amountVotes;
	}

	public double getSliderAverage() {
		return sliderAverage;
	}

	public void setSliderAverage(double sliderAverage) {
		this.sliderAverage = sliderAverage;
	}

	/**
	 * The list is created on the first add, so getLinks returns null until a link has been added.
	 */
	public void addLink(Link link) {
		if (links == null) {
			links = new Vector<Link>();
		}
		links.add(link);
	}

	public Vector<Link> getLinks() {
		return links;
	}

	public Link getSelectedLink() {
		return selectedLink;
	}

	public void setSelectedLink(Link selectedLink) {
		this.selectedLink = selectedLink;
	}
}
