/*
 * Holds one senior's record and three RecordSets (nursing care, medicaments and procedures),
 * loaded through a Session2 and kept in step with the server. The constructor loads all three.
 * Each insert, update, delete or save method builds a fresh RecordSet of outgoing rows, sends it
 * through ComponentFactory and then reloads the matching list. Rows are keyed by ID, and _NEWROW
 * tells an insert (1) from an update (0). The patient ID used in every filter and new row comes
 * from the record's ID field, and the one-line methods at the end are aliases for the main
 * methods.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import java.util.HashMap;
import java.util.Map;

class SeniorCareData
{
	//
	// //////////////////////////////// CONSTRUCTORS
	//
	private RecordSet nurseItems;
	private RecordSet medicamentItems;
	private RecordSet procedureItems;
	private Record record;
	/**
	 * Created in the constructor and shared by every load and write method.
	 */
	private Session2 connection;

	public SeniorCareData(Record record) throws Exception
	{
		try
		{
			// record is assigned first because each load reads the patient ID from its ID field.
			this.record = record;
			this.connection = new Session2(-1L, "");
			// load all info's
			loadNurseCare();
			loadMedicaments();
			loadProcedures();
		}
		catch (Exception e)
		{
			// Only the message is kept; the original exception type and stack trace are not
			// carried over.
			throw new Exception(e.getMessage());
		}
	}

	//
	// //////////////////////////////// PRIVATE METHODS
	//
	private void loadMedicaments() throws Exception

	{
		RecordSet tempRsFilter = null;
		Map tempParameters = null;
		Map tempMap = null;

		try
		{
			tempRsFilter = new RecordSet();

			// The server call is filtered by a single record holding the patient ID, and rsInput
			// is sent empty.
			DataField tempRsDataField = new DataField("IDSenior", "Long", getPatientId());

			Record tempRecord = new Record();
			tempRecord.addField(tempRsDataField);
			tempRsFilter.addRecord(tempRecord);

			tempParameters = new HashMap();
			tempParameters.put("rsFilter", tempRsFilter);
			tempParameters.put("rsInput", new RecordSet());

			tempMap = this.connection
					.invoke("BOGetGlbConfig", "NetGetCfgGlobal", "GetSeniorMedic",
								tempParameters);

			// Medicaments alone are renumbered on load, so Item runs 1 to n in result order. A
			// null rsResult is stored as null, while a null result map throws and is wrapped
			// below.
			setMedicaments(renumberItems((RecordSet) tempMap.get("rsResult")));
		}
		catch (Exception e)
		{
			throw new Exception("Falha ao obter medicamentos em uso.\n"
					+ e.getMessage());
		}
	}

	private void loadNurseCare() throws Exception
	{
		RecordSet tempRsFilter = null;
		Map tempParameters = null;
		Map tempMap = null;

		try
		{
			tempRsFilter = new RecordSet();

			DataField tempRsDataField = new DataField("IDSenior", "Long", getPatientId());

			Record tempRecord = new Record();
			tempRecord.addField(tempRsDataField);
			tempRsFilter.addRecord(tempRecord);

			tempParameters = new HashMap();
			tempParameters.put("rsFilter", tempRsFilter);
			tempParameters.put("rsInput", new RecordSet());

			tempMap = this.connection
					.invoke("BOGetGlbConfig", "NetGetCfgGlobal", "GetSeniorNurse",
								tempParameters);

			// Stored as returned, without renumbering.
			setNurseItems((RecordSet) tempMap.get("rsResult"));
		}
		catch (Exception e)
		{
			throw new Exception("Falha ao obter cuidados de enfermagem.\n"
					+ e.getMessage());
		}
	}

	private void loadProcedures() throws Exception
	{
		RecordSet tempRsFilter = null;
		Map tempParameters = null;
		Map tempMap = null;

		try
		{
			tempRsFilter = new RecordSet();

			DataField tempRsDataField = new DataField("IDSenior", "Long", getPatientId());

			Record tempRecord = new Record();
			tempRecord.addField(tempRsDataField);
			tempRsFilter.addRecord(tempRecord);

			tempParameters = new HashMap();
			tempParameters.put("rsFilter", tempRsFilter);
			tempParameters.put("rsInput", new RecordSet());

			tempMap = this.connection
					.invoke("BOGetGlbConfig", "NetGetCfgGlobal", "GetSeniorProcedure",
								tempParameters);

			setProcedureItems((RecordSet) tempMap.get("rsResult"));
		}
		catch (Exception e)
		{
			throw new Exception("Falha ao obter serviços adicionais / taxas.\n"
					+ e.getMessage());
		}
	}

	//
	// //////////////////////////////// PROCEDURES METHODS
	//
	public void deleteMedicaments(RecordSet paramRecordSet)
	{
		try
		{
			RecordSet tempRecordSet = new RecordSet();

			// Rows without an ID were never saved and are skipped. If none remain, no delete call
			// is made, but the list is still reloaded.
			for (Record record : paramRecordSet.records)
			{
				if (record.getField("ID").getValue() != null)
				{
					Record tempRecord = new Record();
					tempRecord.addField(new DataField("ID", "Long", (Long) record
							.getField("ID").getValue()));
					tempRecordSet.addRecord(tempRecord);
				}
			}

			if (!tempRecordSet.records.isEmpty())
			{
				ComponentFactory.deleteRecords(this.connection, "GlbSeniorMedic",
						tempRecordSet);
			}

			reloadMedicaments();
		}
		catch (Exception e)
		{
			// Errors are shown here and not rethrown. These include a null argument and a failed
			// reload.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
					(new StringBuilder(
							"Erro ao executar a operação.\n")).append(
							e.getMessage()).toString());
		}
	}

	public void deleteProcedures(RecordSet paramRecordSet)
	{
		try
		{
			RecordSet tempRecordSet = new RecordSet();

			for (Record record : paramRecordSet.records)
			{
				if (record.getField("ID").getValue() != null)
				{
					Record tempRecord = new Record();
					tempRecord.addField(new DataField("ID", "Long", (Long) record
							.getField("ID").getValue()));
					tempRecordSet.addRecord(tempRecord);
				}
			}

			if (!tempRecordSet.records.isEmpty())
			{
				ComponentFactory.deleteRecords(this.connection, "GlbSeniorProcedure",
						tempRecordSet);
			}

			reloadProcedures();
		}
		catch (Exception e)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
					(new StringBuilder(
							"Erro ao executar a operação.\n")).append(
							e.getMessage()).toString());
		}
	}

	public void updateMedicaments(RecordSet paramRecordSet)
	{
		try
		{
			RecordSet tempRecordSet = new RecordSet();

			for (Record record : paramRecordSet.records)
			{
				Record tempRecord = new Record();

				tempRecord.addField(new DataField("ID", "Long", (Long) record
						.getField("ID").getValue()));

				// IDSenior is taken from this object rather than from the source row; only the
				// fields listed here are sent.
				tempRecord.addField(new DataField("IDSenior", "Long",
						getPatientId()));

				tempRecord.addField(new DataField("SCMedicament", "Long", (Long) record
						.getField("SCMedicament").getValue()));

				tempRecord.addField(new DataField("IDAlternate", "Long", (Long) record
						.getField("IDAlternate").getValue()));

				tempRecord.addField(new DataField("IDFrequency", "Long", (Long) record
						.getField("IDFrequency").getValue()));

				tempRecord.addField(new DataField("Item", "Integer", (Integer) record
						.getField("Item").getValue()));

				tempRecord.addField(new DataField("ApplicTypeGroup", "Integer",
						(Integer) record.getField("ApplicTypeGroup").getValue()));

				tempRecord.addField(new DataField("Supplier", "Integer", (Integer) record
						.getField("Supplier").getValue()));

				tempRecord.addField(new DataField("Quantity", "Double", (Double) record
						.getField("Quantity").getValue()));

				tempRecord.addField(new DataField("Medicament", "String",
						(String) record.getField("Medicament").getValue()));

				tempRecord.addField(new DataField("MU", "String", (String) record
						.getField("MU").getValue()));

				tempRecord.addField(new DataField("_KEYNAME", "String", "ID"));
				// _KEYNAME names ID as the key, and _NEWROW 0 marks the row as an update of that
				// ID.
				tempRecord.addField(new DataField("_NEWROW", "Integer", new Integer(0)));

				tempRecordSet.addRecord(tempRecord);
			}

			if (!tempRecordSet.records.isEmpty())
			{
				ComponentFactory.saveRecords(this.connection, "GlbSeniorMedic", tempRecordSet);
			}

			reloadMedicaments();
		}
		catch (Exception e)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
					(new StringBuilder(
							"Erro ao executar a operação.\n")).append(
							e.getMessage()).toString());
		}
	}

	/**
	 * Syncs the stored nursing items to the given selection by matching IDPrescNurseStd. Stored
	 * items missing from the selection are deleted, selected items missing from the store are
	 * inserted, and matches are left alone. For example, with stored {A, B} and selection {B, C},
	 * A is deleted, C is inserted and B is untouched. A null or empty selection deletes
	 * everything, and exceptions propagate to the caller.
	 */
	public void saveNurseCare(RecordSet paramRecordSet) throws Exception
	{
		RecordSet tempNurseItems = getNurseItems();

		// Remove stored items that are no longer selected
		if (tempNurseItems != null)
		{
			if (!tempNurseItems.records.isEmpty())
			{
				RecordSet tempRecordSet = new RecordSet();

				for (Record record : tempNurseItems.records)
				{
					if (paramRecordSet != null)
					{
						if (!paramRecordSet.records.isEmpty())
						{
							// A non-empty findRecords result means the item is still selected, so
							// it is kept.
							if (!ComponentFactory.findRecords(paramRecordSet,
									record.getField("IDPrescNurseStd")).records.isEmpty())
							{
								continue;
							}
						}
					}

					Record tempRecord = new Record();

					tempRecord.addField(new DataField("ID", "Long", (Long) record
							.getField("ID").getValue()));
					tempRecordSet.addRecord(tempRecord);
				}

				if (!tempRecordSet.records.isEmpty())
				{
					ComponentFactory.deleteRecords(this.connection, "GlbSeniorNurse",
							tempRecordSet);
				}
			}
		}

		// Item Addition
		if (paramRecordSet != null)
		{
			if (!paramRecordSet.records.isEmpty())
			{
				RecordSet tempRecordSet = new RecordSet();

				for (Record record : paramRecordSet.records)
				{
					if (tempNurseItems != null)
					{
						if (!tempNurseItems.records.isEmpty())
						{
							// This matches against the list read before any deletion. Deleted
							// items are by definition absent from the selection, so the outcome is
							// the same.
							if (!ComponentFactory.findRecords(tempNurseItems,
									record.getField("IDPrescNurseStd")).records
									.isEmpty())
							{
								continue;
							}
						}
					}

					Record tempRecord = new Record();

					// A null ID with _NEWROW 1 requests an insert.
					tempRecord.addField(new DataField("ID", "Long", null));
					tempRecord.addField(new DataField("IDSenior", "Long",
							getPatientId()));
					tempRecord.addField(new DataField("IDPrescNurseStd", "Long", (Long) record
							.getField("IDPrescNurseStd").getValue()));
					tempRecord.addField(new DataField("_KEYNAME", "String", "ID"));
					tempRecord.addField(new DataField("_NEWROW", "Integer", Integer
							.valueOf(1)));

					tempRecordSet.addRecord(tempRecord);
				}

				if (!tempRecordSet.records.isEmpty())
				{
					ComponentFactory.saveRecords(this.connection, "GlbSeniorNurse",
							tempRecordSet);
				}
			}
		}

		reloadNurseCare();
	}

	public void updateProcedures(RecordSet paramRecordSet)
	{
		try
		{
			RecordSet tempRecordSet = new RecordSet();

			for (Record record : paramRecordSet.records)
			{
				Record tempRecord = new Record();

				tempRecord.addField(new DataField("ID", "Long", (Long) record
						.getField("ID").getValue()));

				// Only ID and Quantity are sent for each procedure row.
				tempRecord.addField(new DataField("Quantity", "Integer", (Integer) record
						.getField("Quantity").getValue()));

				tempRecord.addField(new DataField("_KEYNAME", "String", "ID"));
				tempRecord.addField(new DataField("_NEWROW", "Integer", new Integer(0)));

				tempRecordSet.addRecord(tempRecord);
			}

			if (!tempRecordSet.records.isEmpty())
			{
				ComponentFactory.saveRecords(this.connection, "GlbSeniorProcedure", tempRecordSet);
			}

			reloadProcedures();
		}
		catch (Exception e)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
					(new StringBuilder(
							"Erro ao executar a operação.\n")).append(
							e.getMessage()).toString());
		}
	}

	//
	// //////////////////////////////// ACCESSOR METHODS
	//
	public Record getRecord()
	{
		return this.record;
	}

	public Long getPatientId()
	{
		// Used as IDSenior in every load filter and every inserted row.
		return (Long) this.record.getField("ID").getValue();
	}

	public Long getBudgetId()
	{
		return (Long) this.record.getField("IDBudget").getValue();
	}

	public RecordSet getMedicaments()
	{
		RecordSet tempRecordSet = null;

		// A null or empty list is returned as the stored reference itself. Otherwise the rows go
		// through ComponentFactory.copyRecords, get CodeName set from Medicament's text where that
		// text is non-null, and are renumbered; with three rows, Item becomes 1, 2 and 3 in list
		// order.
		if (this.medicamentItems != null)
		{
			if (!this.medicamentItems.records.isEmpty())
			{
				tempRecordSet = ComponentFactory
						.copyRecords(this.medicamentItems);

				for (Record record : tempRecordSet.records)
				{
					if (record.getField("Medicament").getText() != null)
					{
						record.getField("CodeName").setValue(record.getField("Medicament").getText());
					}
				}

				return renumberItems(tempRecordSet);
			}
			else
			{
				return this.medicamentItems;
			}
		}
		else
		{
			return this.medicamentItems;
		}
	}

	public RecordSet getNurseItems()
	{
		return ComponentFactory.copyRecords(this.nurseItems);
	}

	public RecordSet getProcedureItems()
	{
		return ComponentFactory.copyRecords(this.procedureItems);
	}

	public void insertMedicaments(RecordSet paramRecordSet)
	{
		try
		{
			RecordSet tempRecordSet = new RecordSet();

			for (Record record : paramRecordSet.records)
			{
				Record tempRecord = new Record();

				tempRecord.addField(new DataField("ID", "Long", null));

				tempRecord.addField(new DataField("IDSenior", "Long",
						getPatientId()));

				tempRecord.addField(new DataField("SCMedicament", "Long", (Long) record
						.getField("SCMedicament").getValue()));

				tempRecord.addField(new DataField("IDAlternate", "Long", (Long) record
						.getField("IDAlternate").getValue()));

				tempRecord.addField(new DataField("IDFrequency", "Long", (Long) record
						.getField("IDFrequency").getValue()));

				// Item is left null here; it is set locally when reloadMedicaments renumbers the
				// loaded list.
				tempRecord.addField(new DataField("Item", "Integer", null));

				tempRecord.addField(new DataField("ApplicTypeGroup", "Integer",
						(Integer) record.getField("ApplicTypeGroup").getValue()));

				tempRecord.addField(new DataField("Supplier", "Integer", (Integer) record
						.getField("Supplier").getValue()));

				tempRecord.addField(new DataField("Quantity", "Double", (Double) record
						.getField("Quantity").getValue()));

				tempRecord.addField(new DataField("Medicament", "String",
						(String) record.getField("Medicament").getValue()));

				tempRecord.addField(new DataField("MU", "String", (String) record
						.getField("MU").getValue()));

				tempRecord.addField(new DataField("_KEYNAME", "String", "ID"));
				// _NEWROW 1 together with a null ID marks each row as new.
				tempRecord.addField(new DataField("_NEWROW", "Integer", new Integer(1)));

				tempRecordSet.addRecord(tempRecord);
			}

			if (!tempRecordSet.records.isEmpty())
			{
				ComponentFactory.saveRecords(this.connection, "GlbSeniorMedic",
						tempRecordSet);
			}

			reloadMedicaments();
		}
		catch (Exception e)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
					(new StringBuilder(
							"Erro ao executar a operação.\n")).append(
							e.getMessage()).toString());
		}
	}

	public void insertProcedures(RecordSet paramRecordSet)
	{
		try
		{
			RecordSet tempRecordSet = new RecordSet();

			for (Record record : paramRecordSet.records)
			{
				Record tempRecord = new Record();

				tempRecord.addField(new DataField("ID", "Long", null));

				tempRecord.addField(new DataField("IDSenior", "Long",
						getPatientId()));

				tempRecord.addField(new DataField("SCProcedure", "Long", (Long) record
						.getField("SCProcedure").getValue()));

				tempRecord.addField(new DataField("Quantity", "Integer", (Integer) record
						.getField("Quantity").getValue()));

				tempRecord.addField(new DataField("_KEYNAME", "String", "ID"));
				tempRecord.addField(new DataField("_NEWROW", "Integer", new Integer(1)));

				tempRecordSet.addRecord(tempRecord);
			}

			if (!tempRecordSet.records.isEmpty())
			{
				ComponentFactory.saveRecords(this.connection, "GlbSeniorProcedure", tempRecordSet);
			}

			reloadProcedures();
		}
		catch (Exception e)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
					(new StringBuilder(
							"Erro ao executar a operação.\n")).append(
							e.getMessage()).toString());
		}
	}

	//
	// //////////////////////////////// "BUSINESS" METHODS
	//
	public void reloadMedicaments() throws Exception
	{
		// The reload methods rethrow the wrapped load exceptions. The write methods that call them
		// catch these, except saveNurseCare, which lets them propagate.
		loadMedicaments();
	}

	public void reloadNurseCare() throws Exception
	{
		loadNurseCare();
	}

	public void reloadProcedures() throws Exception
	{
		loadProcedures();
	}

	public void setBudgetId(Long paramLong)
	{
		// Writes into the shared record, so callers holding getRecord's result see the new budget
		// ID.
		this.record.getField("IDBudget").setValue(paramLong);
	}

	public void setMedicaments(RecordSet paramRecordSet)
	{
		this.medicamentItems = paramRecordSet;
	}

	public void setNurseItems(RecordSet paramRecordSet)
	{
		this.nurseItems = paramRecordSet;
	}

	public void setProcedureItems(RecordSet paramRecordSet)
	{
		this.procedureItems = paramRecordSet;
	}

	public RecordSet renumberItems(RecordSet paramRecordSet)
	{
		if (paramRecordSet == null)
		{
			return null;
		}

		int itemCount = 0;

		// Numbers Item 1, 2, 3 and so on in list order, in place, and returns the same set. A null
		// set returns null, and an empty set comes back unchanged.
		for (Record record : paramRecordSet.records)
		{
			itemCount++;
			record.getField("Item").setValue(new Integer(itemCount));
		}

		return paramRecordSet;
	}

	/**
	 * These aliases delegate one-to-one. Error handling follows the target method: setNursingCare
	 * and the reload aliases throw, and the others show errors in a message box.
	 */
	public Record getData() { return getRecord(); }

	public RecordSet getNursingCare() { return getNurseItems(); }

	public RecordSet getServices() { return getProcedureItems(); }

	public void setNursingCare(RecordSet items) throws Exception { saveNurseCare(items); }

	public void addMedicaments(RecordSet items) { insertMedicaments(items); }

	public void addServices(RecordSet items) { insertProcedures(items); }

	public void updateMedicament(RecordSet items) { updateMedicaments(items); }

	public void updateService(RecordSet items) { updateProcedures(items); }

	public void removeMedicaments(RecordSet items) { deleteMedicaments(items); }

	public void removeServices(RecordSet items) { deleteProcedures(items); }

	public void reloadNursingCare() throws Exception { reloadNurseCare(); }

	public void reloadServices() throws Exception { reloadProcedures(); }
}
