package com.landeto.mobile.android.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds a contact's id, display name, phone numbers, email addresses and postal addresses.
 */
public class ContactObject
{
	/** Id as it is used in the system */
	public String id;
	
	/** Display name is the name used when presenting the contact to the user */
	public String displayName;
	
	/** List of phone numbers */
	private ArrayList<Phone> phoneNumbers = new ArrayList<Phone>();
	
	/** List of email addresses */
	private ArrayList<Email> emails = new ArrayList<Email>();
	
	/** List of postal addresses */
	private ArrayList<PostalAddress> postals = new ArrayList<PostalAddress>();
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Contact[");
		builder.append(id);
		builder.append("]:");
		builder.append(displayName);
		builder.append(" lastPhone: ");
		// This call and lastUsedEmail sort phoneNumbers and emails, so the phone loop below prints
		// numbers in ascending contact-time order.
		builder.append(lastUsedPhoneNumber());
		builder.append(" lastEmail: ");
		builder.append(lastUsedEmail());
		builder.append(" phone: ");
        for (Phone phone : phoneNumbers)
        {
        	builder.append(phone);
        	builder.append(" ");
        }
		return (builder.toString());
	}
	
	/**
	 * Returns the email address with the most recent contact time.
	 */
	public Email lastUsedEmail()
	{
		// The cast holds because emails only receives Email objects through addEmail.
		return ((Email)lastContacted(emails));
	}
	
	/**
	 * Returns the phone number with the most recent contact time.
	 */
	public Phone lastUsedPhoneNumber()
	{
		return ((Phone) lastContacted(phoneNumbers));
	}
	
	/**
	 * Returns the postal address with the most recent contact time.
	 */
	public PostalAddress lastUsedPostal()
	{
		return ((PostalAddress) lastContacted(postals));
	}
	
	/**
	 * Returns null for an empty list. With two or more entries it sorts the given list in place,
	 * oldest first, so the caller's stored list is reordered as a side effect. Collections.sort is
	 * stable, so among equal times the entry added later comes out last and is returned.
	 */
	private Contacted lastContacted(ArrayList< ? extends Contacted> contactedArray)
	{
		Contacted last = null;
		if (!contactedArray.isEmpty())
		{
			if (contactedArray.size() == 1)
				last = contactedArray.get(0);
			else
			{
				Collections.sort(contactedArray, new LastContactedComparator());
				last = contactedArray.get((contactedArray.size()-1));
			}
		}
		return (last);
	}
	
	public void addEmail(Email email)
	{
		emails.add(email);
	}
	
	public void addPhoneNumber(Phone phone)
	{
		phoneNumbers.add(phone);
	}
	
	public void addPostal(PostalAddress address)
	{
		postals.add(address);
	}
	
	/**
	 * Use this comparator to sort based on the most recent contact times
	 *
	 *
	 */
	class LastContactedComparator implements Comparator<Contacted>
	{
		@Override
		public int compare(Contacted phone1, Contacted phone2)
		{
			Integer lastContacted1 = phone1.lastContacted;
			Integer lastContacted2 = phone2.lastContacted;
			// Ascending order: times 5 and 9 give a negative result, so 9 sorts after 5 and ends
			// up last.
			return lastContacted1.compareTo(lastContacted2);
		}
	}

	/**
	 * An email address with its last contact time.
	 */
	public class Email extends Contacted
	{
		public String address;
		
		@Override
		public String toString()
		{
			return ("[" + address + "]");
		}
	}
	
	/**
	 * A phone number with its last contact time.
	 */
	public class Phone extends Contacted
	{
		public String number;
		
		@Override
		public String toString()
		{
			return ("[" + number + "]");
		}
	}
	
	/**
	 * A postal address with its last contact time.
	 */
	public class PostalAddress extends Contacted
	{
		public String city, street, region, country, postalCode;
		
		@Override
		public String toString()
		{
			return " address street=" + this.street + "] city=[" + this.city + "] region=[" + this.region + "] country=[" + this.country + "] postcode=[" + this.postalCode + "]";
		}
	}
	
	/**
	 * Email, Phone, PostalAddress and Contacted are non-static inner classes, so creating one
	 * needs a ContactObject instance, e.g. contact.new Phone().
	 */
	public class Contacted
	{
		/**
		 * Defaults to 0, so entries whose time is never set sort before any positive time.
		 */
		public int lastContacted;
	}
}
