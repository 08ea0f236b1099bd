/*
 * Holds one follow-up note for a contact, stored through ORMLite in its own table and linked to
 * the contact only by the plain contactId number. Notes arrive in one of two ways: as a ksoap2
 * followUpNotes child whose notes are saved one by one, or as a Gson-built list on a ContactDTO
 * that is saved in one batch. Both ways use create-or-update keyed on the note's server ID, which
 * is not generated locally, so importing the same note again updates its row.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.ContactFollowUpNoteDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = ContactFollowUpNoteDBManager.class, tableName = "ContactFollowUpNoteDTO")
public class ContactFollowUpNoteDTO implements Serializable {

	/**
	 * Private, so only the annotation below uses it.
	 */
	private static final String COLUMN_CONTACT_ID = "contactId";

	//@formatter:off
	@SerializedName("ID")
	@DatabaseField(id = true, dataType = DataType.LONG, canBeNull = false)
	private long 	id;

	/**
	 * A plain number column rather than a foreign field, so reading a note does not load its
	 * contact.
	 */
	@SerializedName("CI")
	@DatabaseField(columnName = ContactFollowUpNoteDTO.COLUMN_CONTACT_ID, dataType = DataType.LONG)
	private long 	contactId;

	@SerializedName("NO")
	@DatabaseField(dataType = DataType.STRING, canBeNull = false)
	private String	note;

	@SerializedName("FN")
	@DatabaseField(dataType = DataType.STRING, canBeNull = false)
	private String  userFullName;

	@SerializedName("CT")
	@DatabaseField(dataType = DataType.LONG, canBeNull = false)
	private long creationTimestamp;
	//@formatter:on

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/**
	 * Called by ContactDTO.getDTOFromSoap only after it has checked that followUpNotes exists;
	 * each child becomes one note, built from the ID, CI, NO, FN and CT attributes and saved on
	 * its own with createOrUpdate.
	 */
	public static void getDTOFromSoap(SoapObject contactSoap) throws Exception {
		SoapObject followUpNotes = (SoapObject) contactSoap.getProperty("followUpNotes");

		for (int j = 0; j < followUpNotes.getPropertyCount(); j++) {
			SoapObject followUpNoteSoap = (SoapObject) followUpNotes.getProperty(j);
			
			ContactFollowUpNoteDTO followUpNoteDTO = new ContactFollowUpNoteDTO();
			followUpNoteDTO.setId(Utils.safelyParseLongAttr(followUpNoteSoap, "ID"));
			followUpNoteDTO.setContactId(Utils.safelyParseLongAttr(followUpNoteSoap, "CI"));
			followUpNoteDTO.setNote(Utils.safelyParseStringAttr(followUpNoteSoap, "NO"));
			followUpNoteDTO.setUserFullName(Utils.safelyParseStringAttr(followUpNoteSoap, "FN"));
			followUpNoteDTO.setCreationTimestamp(Utils.safelyParseLongAttr(followUpNoteSoap, "CT"));
			
			DatabaseHelper.getInstance().getContactFollowUpNoteDBManager().createOrUpdate(followUpNoteDTO);
		}
	}

	//Save contact follow up note list
	public static void saveContactFollowUpNoteList(ContactDTO contactDTO) {
		List<ContactFollowUpNoteDTO> followUpNotesList = contactDTO.getFollowUpNotesList();
		// Nothing is written when Utils.isEmptyList reports the list as empty; otherwise all notes
		// go to the DAO in one batch call.
		if (!Utils.isEmptyList(followUpNotesList)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving followUpNotes data");
			DatabaseHelper.getInstance().getContactFollowUpNoteDBManager()
					.createOrUpdateListOfRecordsInBatch(followUpNotesList);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Stop saving followUpNotes data");
		}
	}
}
