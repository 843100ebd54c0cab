package app.evolution;

/**
 * One evolution template as the template selectors of the evolution screens list it (from
 * evolutions/getData4AddEvolution): its ids, name and revision. An id of -1 stands for "no template".
 */
public class EvolutionData {
    public long id = -1;
    public long templateId = -1;
    public long professionalId;
    public long version;
    public String key = "";
    public String checksum = "";
    public int localRevision;
    public int modeType;

    public EvolutionData() {
    }

    @Override
    public String toString() {
        return key;
    }
}
