package standin.server;

/** The stand-in's pages of the ledger screens. */
class LedgerPages {
	static void register(MedipharmServer s) {
	}
}
