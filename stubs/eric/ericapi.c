/*
 * ERiC-NACHBILDUNG (Stand-in) - NICHT die echte ERiC-Bibliothek der Steuerverwaltung.
 *
 * Für dieses Projekt geschriebener Ersatz der nativen Bibliothek "ericapi" und des
 * Finanzamts-Servers dahinter, abgeleitet allein aus den Java-Aufrufern (001_elster:
 * Elster.java, EricApiLibrary.java) und der Beschreibung in shared/eric-standin.md.
 * Es wird nichts an eine Behörde übertragen: die "Serverantwort" entsteht lokal aus den
 * übergebenen Daten.
 *
 * Alle Zeichenketten sind UTF-8 (jna.encoding). Rückgabepuffer sind undurchsichtige Zeiger.
 * Die Finanzamtsdaten stehen in plugins2/finanzaemter.txt neben der Bibliothek.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <libxml/parser.h>
#include <libxml/tree.h>

#define API __attribute__((visibility("default")))
#define NS_V11 "http://www.elster.de/elsterxml/schema/v11"
#define DATENDATEI "finanzaemter.txt"
#define XML_KOPF "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"

/* ------------------------------------------------------------------ Rückgabecodes */
enum {
    RC_OK = 0,
    RC_PRUEF_FEHLER = 610001002,   /* Fehler in der inhaltlichen Prüfung */
    RC_HINWEISE = 610001003,       /* nur Hinweise (nur mit Flag 128) */
    RC_KEIN_TEXT = 610001007,      /* kein Fehlertext zu diesem Code */
    RC_DATENARTVERSION = 610001008,
    RC_FA_DATEN = 610001013,       /* Finanzamtsdatei fehlt */
    RC_STNR = 610001034,           /* ungültige Steuernummer */
    RC_PUFFER = 610001040,         /* ungültiger Rückgabepuffer */
    RC_PARAMETER = 610001222,
    RC_EINST_NAME = 610001851,
    RC_EINST_WERT = 610001861,
    RC_TH = 610101210,             /* Server: Fehler im TransferHeader */
    RC_NDH = 610101292,            /* Server: Fehler im NutzdatenHeader */
    RC_ZERT_FEHLT = 610201016,
    RC_ZERT_HANDLE = 610201101,
    RC_PIN = 610201105,
    RC_XML = 610301001,            /* XML nicht wohlgeformt */
    RC_DRUCK = 610301200           /* PDF nicht schreibbar */
};

static const struct { int code; const char *text; } FEHLERTEXTE[] = {
    {RC_OK, "Verarbeitung fehlerfrei."},
    {RC_PRUEF_FEHLER, "Die Daten sind fehlerhaft (Plausibilitätsprüfung). Die einzelnen Fehler stehen im Rückgabepuffer."},
    {RC_HINWEISE, "Es liegen zu prüfende Hinweise vor. Die Hinweise stehen im Rückgabepuffer."},
    {RC_KEIN_TEXT, "Zu diesem Fehlercode ist kein Fehlertext vorhanden."},
    {RC_DATENARTVERSION, "Die Datenartversion ist unbekannt (erwartet: UStVA_<Jahr> oder ZMDO)."},
    {RC_FA_DATEN, "Die Finanzamtsdaten (plugins2/" DATENDATEI ") wurden nicht gefunden oder sind leer."},
    {RC_STNR, "Ungültige Steuernummer (10 oder 11 Ziffern laut Bescheid oder 13 Ziffern im ELSTER-Format, passend zu Land und Finanzamt)."},
    {RC_PUFFER, "Zugriffskonflikt: Der Rückgabepuffer ist ungültig oder wurde bereits freigegeben."},
    {610001046, "Fehler beim Schreiben des Protokolls."},
    {610001082, "Mehrfache Initialisierung."},
    {610001083, "Fehler bei der Initialisierung."},
    {RC_PARAMETER, "Ungültiger Parameter."},
    {RC_EINST_NAME, "Die Einstellung ist unbekannt."},
    {RC_EINST_WERT, "Ungültiger Wert für eine Einstellung."},
    {RC_TH, "Fehler im TransferHeader (Serverantwort bzw. Anfrage)."},
    {RC_NDH, "Fehler im NutzdatenHeader (Serverantwort)."},
    {RC_ZERT_FEHLT, "Das Zertifikat wurde nicht gefunden (Zertifikatsdatei bzw. Pfad zu Sicherheitsstick oder Signaturkarte fehlt)."},
    {RC_ZERT_HANDLE, "Ungültiges Zertifikats-Handle (nicht geöffnet oder bereits geschlossen)."},
    {RC_PIN, "Die PIN zum Zertifikat fehlt."},
    {RC_XML, "Das XML ist nicht wohlgeformt."},
    {RC_DRUCK, "Das PDF konnte nicht geschrieben werden."},
};

/* ------------------------------------------------------------------ Zeichenpuffer */
typedef struct { char *s; size_t n, cap; } Puffer;

static void pb_add(Puffer *p, const char *s, size_t len)
{
    if (p->n + len + 1 > p->cap) {
        size_t cap = p->cap ? p->cap : 256;
        while (cap < p->n + len + 1) cap *= 2;
        char *neu = realloc(p->s, cap);
        if (!neu) return;
        p->s = neu;
        p->cap = cap;
    }
    memcpy(p->s + p->n, s, len);
    p->n += len;
    p->s[p->n] = 0;
}
static void pb_str(Puffer *p, const char *s) { if (s) pb_add(p, s, strlen(s)); }
static void pb_fmt(Puffer *p, const char *fmt, ...)
{
    va_list ap;
    char *s = NULL;
    va_start(ap, fmt);
    int n = vasprintf(&s, fmt, ap);
    va_end(ap);
    if (n >= 0) pb_add(p, s, (size_t)n);
    free(s);
}
static void pb_esc(Puffer *p, const char *s)
{
    for (; s && *s; s++) {
        switch (*s) {
        case '&': pb_str(p, "&amp;"); break;
        case '<': pb_str(p, "&lt;"); break;
        case '>': pb_str(p, "&gt;"); break;
        case '"': pb_str(p, "&quot;"); break;
        default: pb_add(p, s, 1);
        }
    }
}
static void pb_elem(Puffer *p, const char *einzug, const char *name, const char *wert)
{
    pb_fmt(p, "%s<%s>", einzug, name);
    pb_esc(p, wert);
    pb_fmt(p, "</%s>\n", name);
}
static void pb_leeren(Puffer *p) { p->n = 0; if (p->s) p->s[0] = 0; }
static void pb_frei(Puffer *p) { free(p->s); p->s = NULL; p->n = p->cap = 0; }

/* ------------------------------------------------------------------ Sperre, Rückgabepuffer */
static pthread_mutex_t sperre = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
#define SPERREN pthread_mutex_lock(&sperre)
#define RUECK(x) do { int rc_ = (x); pthread_mutex_unlock(&sperre); return rc_; } while (0)
/* sperren, Rückgabepuffer prüfen und leeren */
#define OEFFNEN(h) SPERREN; if (!puffer_ok(h)) RUECK(RC_PUFFER); pb_leeren(h)

static Puffer **puffer_liste;
static size_t puffer_anz, puffer_cap;

static int puffer_ok(const Puffer *p)
{
    for (size_t i = 0; p && i < puffer_anz; i++)
        if (puffer_liste[i] == p) return 1;
    return 0;
}

API Puffer *EricRueckgabepufferErzeugen(void)
{
    static Puffer notfall; /* nie NULL zurückgeben; nicht registriert, daher ungültig */
    SPERREN;
    Puffer *p = calloc(1, sizeof *p);
    if (p && puffer_anz == puffer_cap) {
        size_t cap = puffer_cap ? puffer_cap * 2 : 16;
        Puffer **neu = realloc(puffer_liste, cap * sizeof *neu);
        if (neu) { puffer_liste = neu; puffer_cap = cap; }
    }
    if (!p || puffer_anz == puffer_cap) { free(p); p = &notfall; }
    else puffer_liste[puffer_anz++] = p;
    pthread_mutex_unlock(&sperre);
    return p;
}

API const char *EricRueckgabepufferInhalt(Puffer *p)
{
    SPERREN;
    const char *s = (puffer_ok(p) && p->s) ? p->s : "";
    pthread_mutex_unlock(&sperre);
    return s;
}

API int EricRueckgabepufferLaenge(Puffer *p)
{
    SPERREN;
    RUECK(puffer_ok(p) ? (int)p->n : 0);
}

API int EricRueckgabepufferFreigeben(Puffer *p)
{
    SPERREN;
    for (size_t i = 0; p && i < puffer_anz; i++) {
        if (puffer_liste[i] == p) {
            puffer_liste[i] = puffer_liste[--puffer_anz];
            pb_frei(p);
            free(p);
            RUECK(RC_OK);
        }
    }
    RUECK(RC_PUFFER);
}

/* ------------------------------------------------------------------ kleine Hilfen */
static int ziffern(const char *s)
{
    if (!s || !*s) return 0;
    for (; *s; s++) if (!isdigit((unsigned char)*s)) return 0;
    return 1;
}
static int zahl(const char *s, int n)
{
    int v = 0;
    while (n-- > 0 && isdigit((unsigned char)*s)) v = v * 10 + (*s++ - '0');
    return v;
}
static int in_liste(const char *liste, const char *wort)
{
    char s[64];
    snprintf(s, sizeof s, " %s ", wort);
    return strstr(liste, s) != NULL;
}
static int datum_gueltig(int j, int m, int t)
{
    static const int tage[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    if (j < 1900 || j > 9999 || m < 1 || m > 12 || t < 1) return 0;
    return t <= tage[m - 1] + (m == 2 && ((j % 4 == 0 && j % 100) || j % 400 == 0));
}
static int datum_text_ok(const char *s) /* JJJJMMTT am Anfang */
{
    return strlen(s) >= 8 && datum_gueltig(zahl(s, 4), zahl(s + 4, 2), zahl(s + 6, 2));
}

/* Betrag: -?Ziffern(.1-2 Nachkommastellen)? */
static int ist_betrag(const char *s, int cent, int negativ)
{
    int n = 0, m = 0;
    if (*s == '-' && negativ) s++;
    while (isdigit((unsigned char)*s)) { s++; n++; }
    if (n < 1 || n > 12) return 0;
    if (*s == '.' && cent) {
        s++;
        while (isdigit((unsigned char)*s)) { s++; m++; }
        if (m < 1 || m > 2) return 0;
    }
    return *s == 0;
}

/* "1234.5" -> "1.234,50", "-1234" -> "-1.234"; anderes bleibt unverändert */
static void betrag_de(const char *w, char *aus, size_t n)
{
    if (!ist_betrag(w, 1, 1)) { snprintf(aus, n, "%s", w); return; }
    char tmp[64] = "";
    size_t k = 0;
    const char *s = w, *punkt = strchr(w, '.');
    if (*s == '-') tmp[k++] = *s++;
    size_t ganz = (punkt ? (size_t)(punkt - s) : strlen(s));
    for (size_t i = 0; i < ganz; i++) {
        if (i && (ganz - i) % 3 == 0) tmp[k++] = '.';
        tmp[k++] = s[i];
    }
    if (punkt) {
        tmp[k++] = ',';
        tmp[k++] = punkt[1];
        tmp[k++] = punkt[2] ? punkt[2] : '0';
    }
    tmp[k] = 0;
    snprintf(aus, n, "%s", tmp);
}

/* ------------------------------------------------------------------ Einstellungen */
static struct { const char *name, *standard; char *wert; } EINST[] = {
    {"test.datum", "", NULL},
    {"http.proxy_host", "", NULL},
    {"http.proxy_port", "", NULL},
    {"http.proxy_auth", "", NULL},
    {"http.proxy_username", "", NULL},
    {"http.proxy_password", "", NULL},
    {"validieren.fehler_max", "30", NULL},
    {"log.detailed", "nein", NULL},
};
#define ANZ_EINST ((int)(sizeof EINST / sizeof EINST[0]))

static int einst_index(const char *name)
{
    for (int i = 0; name && i < ANZ_EINST; i++)
        if (!strcmp(EINST[i].name, name)) return i;
    return -1;
}
static const char *einst(const char *name)
{
    int i = einst_index(name);
    return i < 0 ? "" : EINST[i].wert ? EINST[i].wert : EINST[i].standard;
}
static int einst_wert_ok(const char *name, const char *w)
{
    if (!strcmp(name, "test.datum"))
        return !*w || (strlen(w) == 14 && ziffern(w) && datum_text_ok(w) && zahl(w + 8, 2) < 24
                       && zahl(w + 10, 2) < 60 && zahl(w + 12, 2) < 60);
    if (!strcmp(name, "http.proxy_port"))
        return !*w || (ziffern(w) && strlen(w) <= 5 && atoi(w) >= 1 && atoi(w) <= 65535);
    if (!strcmp(name, "validieren.fehler_max")) return ziffern(w) && strlen(w) <= 4 && atoi(w) >= 1;
    if (!strcmp(name, "log.detailed")) return !strcmp(w, "ja") || !strcmp(w, "nein");
    return 1;
}
static void einst_alle_zuruecksetzen(void)
{
    for (int i = 0; i < ANZ_EINST; i++) { free(EINST[i].wert); EINST[i].wert = NULL; }
}

API int EricEinstellungSetzen(const char *name, const char *wert)
{
    SPERREN;
    int i = einst_index(name);
    if (!name || !wert) RUECK(RC_PARAMETER);
    if (i < 0) RUECK(RC_EINST_NAME);
    if (!einst_wert_ok(name, wert)) RUECK(RC_EINST_WERT);
    free(EINST[i].wert);
    EINST[i].wert = strdup(wert);
    RUECK(RC_OK);
}

API int EricEinstellungZuruecksetzen(const char *name)
{
    SPERREN;
    int i = einst_index(name);
    if (!name) RUECK(RC_PARAMETER);
    if (i >= 0) { free(EINST[i].wert); EINST[i].wert = NULL; }
    RUECK(RC_OK); /* nie gesetzte (auch unbekannte) Namen: nichts zu tun */
}

API int EricEinstellungAlleZuruecksetzen(void)
{
    SPERREN;
    einst_alle_zuruecksetzen();
    RUECK(RC_OK);
}

API int EricEinstellungLesen(const char *name, Puffer *h)
{
    OEFFNEN(h);
    if (!name) RUECK(RC_PARAMETER);
    if (einst_index(name) < 0) RUECK(RC_EINST_NAME);
    pb_str(h, einst(name));
    RUECK(RC_OK);
}

/* Prüf- und Eingangsdatum: test.datum, falls gesetzt, sonst die Uhr */
typedef struct { int j, m, t, h, mi, s; } Datum;
static Datum heute(void)
{
    Datum d;
    const char *t = einst("test.datum");
    if (strlen(t) == 14) {
        d.j = zahl(t, 4); d.m = zahl(t + 4, 2); d.t = zahl(t + 6, 2);
        d.h = zahl(t + 8, 2); d.mi = zahl(t + 10, 2); d.s = zahl(t + 12, 2);
        return d;
    }
    time_t jetzt = time(NULL);
    struct tm tm;
    localtime_r(&jetzt, &tm);
    d.j = tm.tm_year + 1900; d.m = tm.tm_mon + 1; d.t = tm.tm_mday;
    d.h = tm.tm_hour; d.mi = tm.tm_min; d.s = tm.tm_sec;
    return d;
}

/* ------------------------------------------------------------------ Sitzung, Protokoll */
static int sitzungen;
static char init_pfad[1024], log_pfad[1024];

static void protokoll(const char *fmt, ...)
{
    if (!*log_pfad) return;
    char pfad[1100];
    snprintf(pfad, sizeof pfad, "%s/eric.log", log_pfad);
    FILE *f = fopen(pfad, "a");
    if (!f) return;
    time_t jetzt = time(NULL);
    struct tm tm;
    localtime_r(&jetzt, &tm);
    fprintf(f, "%04d-%02d-%02d %02d:%02d:%02d ERiC-Nachbildung: ", tm.tm_year + 1900, tm.tm_mon + 1,
            tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec);
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

/* ------------------------------------------------------------------ Länder und Finanzämter */
typedef struct { char nr[4], praefix[5], name[64]; } Land;
typedef struct { char land[4], bufa[5], name[96]; } Amt;
static Land laender[32];
static Amt aemter[512];
static int anz_laender, anz_aemter, daten_geladen;

static const Land *land_suchen(const char *nr)
{
    for (int i = 0; nr && ziffern(nr) && i < anz_laender; i++)
        if (atoi(laender[i].nr) == atoi(nr)) return &laender[i];
    return NULL;
}
static const Amt *amt_suchen(const char *bufa)
{
    for (int i = 0; bufa && i < anz_aemter; i++)
        if (!strcmp(aemter[i].bufa, bufa)) return &aemter[i];
    return NULL;
}

static int daten_aus(const char *ordner)
{
    char pfad[1200], zeile[512];
    snprintf(pfad, sizeof pfad, "%s/plugins2/" DATENDATEI, ordner);
    FILE *f = fopen(pfad, "r");
    if (!f) return 0;
    anz_laender = anz_aemter = 0;
    while (fgets(zeile, sizeof zeile, f)) {
        zeile[strcspn(zeile, "\r\n")] = 0;
        if (zeile[0] == '#') continue;
        char *feld[4], *rest = zeile, *tok;
        int n = 0;
        while (n < 4 && (tok = strsep(&rest, ";"))) feld[n++] = tok;
        if (n < 4 || !*feld[3]) continue;
        if (!strcmp(feld[0], "L") && anz_laender < 32 && ziffern(feld[1]) && strlen(feld[1]) <= 2
            && ziffern(feld[2]) && strlen(feld[2]) <= 4) {
            Land *l = &laender[anz_laender++];
            snprintf(l->nr, sizeof l->nr, "%s", feld[1]);
            snprintf(l->praefix, sizeof l->praefix, "%s", feld[2]);
            snprintf(l->name, sizeof l->name, "%s", feld[3]);
        } else if (!strcmp(feld[0], "F") && anz_aemter < 512 && ziffern(feld[2]) && strlen(feld[2]) == 4) {
            const Land *l = land_suchen(feld[1]);
            if (!l || strncmp(feld[2], l->praefix, strlen(l->praefix))) continue;
            Amt *a = &aemter[anz_aemter++];
            snprintf(a->land, sizeof a->land, "%s", l->nr);
            snprintf(a->bufa, sizeof a->bufa, "%s", feld[2]);
            snprintf(a->name, sizeof a->name, "%s", feld[3]);
        }
    }
    fclose(f);
    return anz_laender > 0;
}

/* Suche: Ordner aus EricInitialisiere, sonst der Ordner, aus dem diese Bibliothek geladen wurde */
static int daten_laden(void)
{
    Dl_info info;
    char ordner[1024];
    if (daten_geladen) return 1;
    if (*init_pfad && daten_aus(init_pfad)) return daten_geladen = 1;
    if (dladdr((void *)daten_laden, &info) && info.dli_fname) {
        snprintf(ordner, sizeof ordner, "%s", info.dli_fname);
        char *s = strrchr(ordner, '/');
        if (s) *s = 0; else strcpy(ordner, ".");
        if (daten_aus(ordner)) return daten_geladen = 1;
    }
    return 0;
}

/* 13-stellige ELSTER-Steuernummer: BuFa (Präfix eines bekannten Landes) + 0 + 8 Ziffern */
static int stnr_ok(const char *s)
{
    if (strlen(s) != 13 || !ziffern(s) || s[4] != '0' || !strcmp(s + 5, "00000000")) return 0;
    if (!daten_laden()) return 1;
    for (int i = 0; i < anz_laender; i++)
        if (!strncmp(s, laender[i].praefix, strlen(laender[i].praefix))) return 1;
    return 0;
}

/* ------------------------------------------------------------------ Init, Version, Texte */
API int EricInitialisiere(const char *pfad, const char *logpfad)
{
    SPERREN;
    if (pfad && *pfad && strcmp(pfad, init_pfad)) {
        snprintf(init_pfad, sizeof init_pfad, "%s", pfad);
        daten_geladen = 0;
    }
    snprintf(log_pfad, sizeof log_pfad, "%s", logpfad ? logpfad : "");
    sitzungen++;
    protokoll("EricInitialisiere (Sitzung %d, Pfad '%s')", sitzungen, init_pfad);
    RUECK(RC_OK);
}

API int EricBeende(void)
{
    SPERREN;
    if (sitzungen > 0) sitzungen--;
    protokoll("EricBeende (offene Sitzungen %d)", sitzungen);
    if (sitzungen == 0) einst_alle_zuruecksetzen(); /* Einstellungen gelten je Sitzung */
    RUECK(RC_OK);
}

API int EricEntladePlugins(void)
{
    SPERREN;
    daten_geladen = 0; /* Finanzamtsdaten werden beim nächsten Zugriff neu gelesen */
    RUECK(RC_OK);
}

static void bibliothek(Puffer *h, const char *name, const char *pv, const char *dv, const char *hinweis)
{
    pb_str(h, "  <Bibliothek>\n");
    pb_elem(h, "    ", "Name", name);
    pb_elem(h, "    ", "Produktversion", pv);
    pb_elem(h, "    ", "Dateiversion", dv);
    pb_elem(h, "    ", "Hinweis", hinweis);
    pb_str(h, "  </Bibliothek>\n");
}

API int EricVersion(Puffer *h)
{
    OEFFNEN(h);
    pb_str(h, XML_KOPF "<EricVersion>\n");
    bibliothek(h, "ericapi.dll", "39, 2, 6, 0", "39, 2, 6, 0",
               "Schnittstellenstand, den die Nachbildung bedient");
    bibliothek(h, "libericapi.so", "1, 0, 0, 0", "1, 0, 0, 0",
               "ERiC-Nachbildung für dieses Projekt, nicht die echte ERiC-Bibliothek");
    pb_str(h, "</EricVersion>\n");
    RUECK(RC_OK);
}

API int EricHoleFehlerText(int code, Puffer *h)
{
    OEFFNEN(h);
    for (size_t i = 0; i < sizeof FEHLERTEXTE / sizeof FEHLERTEXTE[0]; i++) {
        if (FEHLERTEXTE[i].code == code) {
            pb_str(h, FEHLERTEXTE[i].text);
            RUECK(RC_OK);
        }
    }
    RUECK(RC_KEIN_TEXT);
}

API int EricHoleFinanzamtLandNummern(Puffer *h)
{
    OEFFNEN(h);
    if (!daten_laden()) RUECK(RC_FA_DATEN);
    pb_str(h, XML_KOPF "<EricHoleFinanzamtLandNummern>\n");
    for (int i = 0; i < anz_laender; i++) {
        pb_str(h, "  <FinanzamtLand>\n");
        pb_elem(h, "    ", "FinanzamtLandNummer", laender[i].nr);
        pb_elem(h, "    ", "Name", laender[i].name);
        pb_str(h, "  </FinanzamtLand>\n");
    }
    pb_str(h, "</EricHoleFinanzamtLandNummern>\n");
    RUECK(RC_OK);
}

API int EricHoleFinanzaemter(const char *landNr, Puffer *h)
{
    OEFFNEN(h);
    if (!daten_laden()) RUECK(RC_FA_DATEN);
    const Land *l = land_suchen(landNr);
    if (!l) RUECK(RC_PARAMETER);
    pb_str(h, XML_KOPF "<EricHoleFinanzaemter>\n");
    for (int i = 0; i < anz_aemter; i++) {
        if (strcmp(aemter[i].land, l->nr)) continue;
        pb_str(h, "  <Finanzamt>\n");
        pb_elem(h, "    ", "BuFaNummer", aemter[i].bufa);
        pb_elem(h, "    ", "Name", aemter[i].name);
        pb_str(h, "  </Finanzamt>\n");
    }
    pb_str(h, "</EricHoleFinanzaemter>\n");
    RUECK(RC_OK);
}

/* Steuernummer laut Bescheid -> BuFaNummer + "0" + letzte 8 Ziffern */
API int EricMakeElsterStnr(const char *stnr, const char *landNr, const char *bufa, Puffer *h)
{
    char z[32];
    size_t n = 0;
    OEFFNEN(h);
    if (!stnr || !landNr || !bufa) RUECK(RC_PARAMETER);
    if (!daten_laden()) RUECK(RC_FA_DATEN);
    const Land *l = land_suchen(landNr);
    const Amt *a = amt_suchen(bufa);
    if (!l || !a || strcmp(a->land, l->nr)) RUECK(RC_PARAMETER);
    for (const char *s = stnr; *s; s++) {
        if (*s == '/' || *s == ' ') continue;
        if (!isdigit((unsigned char)*s) || n >= sizeof z - 1) RUECK(RC_STNR);
        z[n++] = *s;
    }
    z[n] = 0;
    if (n == 13 && (strncmp(z, bufa, 4) || z[4] != '0')) RUECK(RC_STNR);
    if ((n != 10 && n != 11 && n != 13) || !strcmp(z + n - 8, "00000000")) RUECK(RC_STNR);
    pb_fmt(h, "%s0%s", bufa, z + n - 8);
    RUECK(RC_OK);
}

API int EricPruefeSteuernummer(const char *stnr)
{
    SPERREN;
    if (!stnr) RUECK(RC_PARAMETER);
    RUECK(stnr_ok(stnr) ? RC_OK : RC_STNR);
}

/* ------------------------------------------------------------------ XML-Hilfen */
static xmlDocPtr xml_lesen(const char *xml, int optionen, Puffer *meldung)
{
    xmlParserCtxtPtr c = xmlNewParserCtxt();
    if (!c) return NULL;
    xmlDocPtr d = xmlCtxtReadMemory(c, xml, (int)strlen(xml), NULL, "UTF-8",
                                    XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING | optionen);
    if (d && !xmlDocGetRootElement(d)) { xmlFreeDoc(d); d = NULL; }
    if (!d && meldung) {
        const xmlError *e = xmlCtxtGetLastError(c);
        pb_fmt(meldung, "Das XML ist nicht wohlgeformt (Zeile %d): %s", e ? e->line : 0,
               e && e->message ? e->message : "kein Inhalt");
        while (meldung->n && isspace((unsigned char)meldung->s[meldung->n - 1])) meldung->s[--meldung->n] = 0;
    }
    xmlFreeParserCtxt(c);
    return d;
}

/* Elemente werden über den lokalen Namen gesucht, unabhängig vom Namensraum */
static int ist_elem(xmlNodePtr n, const char *name)
{
    return n && n->type == XML_ELEMENT_NODE && (!name || !strcmp((const char *)n->name, name));
}
static xmlNodePtr kind(xmlNodePtr n, const char *name)
{
    for (n = n ? n->children : NULL; n; n = n->next)
        if (ist_elem(n, name)) return n;
    return NULL;
}
static xmlNodePtr pfad(xmlNodePtr n, const char *p)
{
    char teil[64];
    while (n && *p) {
        size_t l = strcspn(p, "/");
        snprintf(teil, sizeof teil, "%.*s", (int)l, p);
        n = kind(n, teil);
        p += l;
        if (*p == '/') p++;
    }
    return n;
}
/* Textinhalt ohne führende/folgende Leerzeichen, an Zeichengrenze gekürzt */
static void txt(xmlNodePtr n, char *aus, size_t len)
{
    aus[0] = 0;
    if (!n) return;
    xmlChar *c = xmlNodeGetContent(n);
    if (!c) return;
    const char *s = (const char *)c;
    while (isspace((unsigned char)*s)) s++;
    size_t l = strlen(s);
    while (l && isspace((unsigned char)s[l - 1])) l--;
    if (l >= len) {
        l = len - 1;
        while (l && ((unsigned char)s[l] & 0xC0) == 0x80) l--;
    }
    memcpy(aus, s, l);
    aus[l] = 0;
    xmlFree(c);
}
static void attr(xmlNodePtr n, const char *name, char *aus, size_t len)
{
    xmlChar *v = n ? xmlGetProp(n, (const xmlChar *)name) : NULL;
    snprintf(aus, len, "%s", v ? (const char *)v : "");
    xmlFree(v);
}
static int dav_ok(const char *dav)
{
    return !strcmp(dav, "ZMDO") || (strlen(dav) == 10 && !strncmp(dav, "UStVA_", 6) && ziffern(dav + 6));
}

/* ------------------------------------------------------------------ TransferHeader */
API int EricCreateTH(const char *xml, const char *verfahren, const char *datenart, const char *vorgang,
                     const char *testmerker, const char *hersteller, const char *datenlieferant,
                     const char *versionClient, const char *publicKey, Puffer *th)
{
    (void)publicKey; /* ohne Verschlüsselung nicht benötigt */
    OEFFNEN(th);
    if (!xml || !verfahren || !*verfahren || !datenart || !*datenart || !vorgang || !*vorgang)
        RUECK(RC_PARAMETER);
    xmlDocPtr doc = xml_lesen(xml, XML_PARSE_NOBLANKS, th);
    if (!doc) RUECK(RC_XML);
    xmlNodePtr root = xmlDocGetRootElement(doc), c, weiter;
    for (c = root->children; c; c = weiter) { /* alten TransferHeader entfernen */
        weiter = c->next;
        if (ist_elem(c, "TransferHeader")) { xmlUnlinkNode(c); xmlFreeNode(c); }
    }
    xmlNsPtr ns = xmlSearchNsByHref(doc, root, (const xmlChar *)NS_V11);
    xmlNodePtr t = xmlNewDocNode(doc, NULL, (const xmlChar *)"TransferHeader", NULL);
    if (!ns) ns = xmlNewNs(t, (const xmlChar *)NS_V11, NULL);
    xmlSetNs(t, ns);
    xmlSetProp(t, (const xmlChar *)"version", (const xmlChar *)"11");
    const char *name[] = {"Verfahren", "DatenArt", "Vorgang", "Testmerker", "HerstellerID", "DatenLieferant", "VersionClient"};
    const char *wert[] = {verfahren, datenart, vorgang, testmerker, hersteller ? hersteller : "",
                          datenlieferant ? datenlieferant : "", versionClient};
    for (int i = 0; i < 7; i++) {
        if ((i == 3 || i == 6) && (!wert[i] || !*wert[i])) continue; /* nur wenn gesetzt */
        xmlNewTextChild(t, ns, (const xmlChar *)name[i], (const xmlChar *)wert[i]);
    }
    if (root->children) xmlAddPrevSibling(root->children, t);
    else xmlAddChild(root, t);
    xmlChar *aus = NULL;
    int len = 0;
    xmlDocDumpFormatMemoryEnc(doc, &aus, &len, "UTF-8", 1);
    if (aus) pb_add(th, (const char *)aus, (size_t)len);
    xmlFree(aus);
    xmlFreeDoc(doc);
    RUECK(RC_OK);
}

API int EricCheckXML(const char *xml, const char *dav, Puffer *h)
{
    OEFFNEN(h);
    if (!xml) RUECK(RC_PARAMETER);
    if (dav && *dav && !dav_ok(dav)) RUECK(RC_DATENARTVERSION);
    xmlDocPtr d = xml_lesen(xml, 0, h);
    if (!d) RUECK(RC_XML);
    xmlNodePtr r = xmlDocGetRootElement(d);
    int ok = ist_elem(r, "Elster") && r->ns && !strcmp((const char *)r->ns->href, NS_V11);
    if (!ok) pb_str(h, "Das Wurzelelement muss <Elster> im Namensraum " NS_V11 " sein.");
    xmlFreeDoc(d);
    RUECK(ok ? RC_OK : RC_XML);
}

/* ------------------------------------------------------------------ Daten lesen und prüfen */
enum { ART_UNBEKANNT, ART_USTVA, ART_USTDV, ART_USTSV, ART_ZM };
static const char *ART_NAME[] = {"Unbekannte Datenart", "Umsatzsteuer-Voranmeldung",
                                 "Antrag auf Dauerfristverlängerung", "Anmeldung der Sondervorauszahlung",
                                 "Zusammenfassende Meldung"};
static const char *FORM[] = {"", "Umsatzsteuervoranmeldung", "Dauerfristverlaengerung",
                             "Umsatzsteuersondervorauszahlung", "zm"};
static const char *MONAT[] = {"Januar", "Februar", "März", "April", "Mai", "Juni", "Juli",
                              "August", "September", "Oktober", "November", "Dezember"};

/* Kennzahlen, wie sie ElsterXmlUStVA/UStDV/UStSV schreiben */
#define KZ_USTVA " 09 10 21 22 26 29 35 36 37 39 41 42 43 44 45 46 47 48 49 50 52 53 59 60 61 62 63 64 65 " \
                 "66 67 68 69 73 74 76 77 78 79 80 81 83 84 85 86 87 89 90 91 93 94 95 96 98 "
#define KZ_USTDV " 09 "
#define KZ_USTSV " 09 10 26 29 38 "
#define KZ_CENT " 36 37 39 47 53 59 61 62 63 64 65 66 67 69 74 79 80 83 85 96 98 "
#define KZ_MERKER " 10 22 26 29 "
static const struct { const char *nr, *text; } KZ_TEXT[] = {
    {"09", "Herstellerkennung"}, {"10", "Berichtigte Anmeldung"},
    {"21", "Nicht steuerbare sonstige Leistungen (EU)"}, {"22", "Belege werden gesondert eingereicht"},
    {"26", "Lastschriftmandat wird widerrufen"}, {"29", "Verrechnung des Erstattungsbetrags erwünscht"},
    {"38", "Sondervorauszahlung"}, {"41", "Innergemeinschaftliche Lieferungen an Abnehmer mit USt-IdNr."},
    {"45", "Übrige nicht steuerbare Umsätze"}, {"61", "Vorsteuer aus innergemeinschaftlichem Erwerb"},
    {"62", "Entrichtete Einfuhrumsatzsteuer"}, {"66", "Vorsteuerbeträge aus Rechnungen anderer Unternehmer"},
    {"67", "Vorsteuer aus Leistungen nach § 13b UStG"}, {"81", "Steuerpflichtige Umsätze 19 %"},
    {"83", "Verbleibende Umsatzsteuer-Vorauszahlung bzw. Überschuss"}, {"86", "Steuerpflichtige Umsätze 7 %"},
    {"89", "Innergemeinschaftliche Erwerbe 19 %"}, {"93", "Innergemeinschaftliche Erwerbe 7 %"},
};

#define EU_LAENDER " AT BE BG CY CZ DK EE EL ES FI FR HR HU IE IT LT LU LV MT NL PL PT RO SE SI SK XI "

typedef struct { char nr[4], wert[128]; } Kz;
typedef struct { char ustid[48], betrag[32], art[8]; } Zeile;
typedef struct {
    int art;
    char verfahren[64], datenart[32], vorgang[32], testmerker[32], hersteller_id[32], datenlieferant[256];
    char nd_ticket[64], empfaenger[32], produkt[128], version[32], erstellt[32];
    char dl_name[128], dl_strasse[128], dl_plz[32], dl_ort[128], unternehmer[512];
    char jahr[16], zeitraum[16], stnr[32], eigene_ustid[48], berichtigung[16], anzeige[8], widerruf[8];
    Kz kz[80];
    int anz_kz;
    Zeile *zeilen;
    int anz_zeilen, cap_zeilen;
} Auszug;

typedef struct { Puffer xml; int fehler, hinweise, max; const char *ticket; } Pruefung;

static void meldung(Pruefung *p, int hinweis, const char *feld, int zeile, const char *regel, int id,
                    const char *fmt, ...)
{
    char text[768], mzi[16] = "", nr[16];
    if (!hinweis && p->fehler >= p->max) { p->fehler++; return; } /* validieren.fehler_max */
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(text, sizeof text, fmt, ap);
    va_end(ap);
    if (zeile > 0) snprintf(mzi, sizeof mzi, "%d", zeile);
    snprintf(nr, sizeof nr, "%d", id);
    const char *el = hinweis ? "Hinweis" : "FehlerRegelpruefung";
    const char *name[] = {"Nutzdatenticket", "Feldidentifikator", "Untersachbereich", "Mehrfachzeilenindex", "LfdNrVordruck",
                          "PrivateKennnummer", "RegelName", hinweis ? "FachlicheHinweisId" : "FachlicheFehlerId", "Text"};
    const char *wert[] = {p->ticket ? p->ticket : "", feld, "", mzi, "1", "", regel, nr, text};
    pb_fmt(&p->xml, "  <%s>\n", el);
    for (int i = 0; i < 9; i++)
        if (i != 5 || !hinweis) pb_elem(&p->xml, "    ", name[i], wert[i]);
    pb_fmt(&p->xml, "  </%s>\n", el);
    if (hinweis) p->hinweise++; else p->fehler++;
}
#define FEHLER(...) meldung(p, 0, __VA_ARGS__)
#define HINWEIS(...) meldung(p, 1, __VA_ARGS__)

static const char *kz_wert(const Auszug *a, const char *nr)
{
    for (int i = 0; i < a->anz_kz; i++)
        if (!strcmp(a->kz[i].nr, nr)) return a->kz[i].wert;
    return NULL;
}

/* erster Monat eines Zeitraums (UStVA: 01-12, 41-44; ZM: 1-5, 11-14, 21-32), 0 = ungültig */
static int beginn(int art, const char *zeitraum)
{
    int z = atoi(zeitraum);
    if (!ziffern(zeitraum) || strlen(zeitraum) > 2) return 0;
    if (art == ART_USTVA) {
        if (strlen(zeitraum) != 2) return 0;
        return z >= 1 && z <= 12 ? z : z >= 41 && z <= 44 ? (z - 41) * 3 + 1 : 0;
    }
    if (z >= 1 && z <= 4) return (z - 1) * 3 + 1;
    if (z == 5) return 1;
    if (z >= 11 && z <= 14) return (z - 11) * 3 + 1;
    return z >= 21 && z <= 32 ? z - 20 : 0;
}

static void zeitraum_text(const Auszug *a, char *aus, size_t n)
{
    static const char *ZM[] = {"1. Quartal", "2. Quartal", "3. Quartal", "4. Quartal", "Kalenderjahr"};
    static const char *ZWEI[] = {"Januar/Februar", "April/Mai", "Juli/August", "Oktober/November"};
    int z = atoi(a->zeitraum), b = beginn(a->art, a->zeitraum);
    if (a->art == ART_USTVA && b && z > 12) snprintf(aus, n, "%d. Kalendervierteljahr %s", z - 40, a->jahr);
    else if (a->art == ART_USTVA && b) snprintf(aus, n, "%s %s", MONAT[b - 1], a->jahr);
    else if (a->art == ART_ZM && b)
        snprintf(aus, n, "%s %s", z <= 5 ? ZM[z - 1] : z <= 14 ? ZWEI[z - 11] : MONAT[b - 1], a->jahr);
    else if (a->art == ART_USTDV || a->art == ART_USTSV) snprintf(aus, n, "Kalenderjahr %s", a->jahr);
    else snprintf(aus, n, "%s/%s", a->zeitraum, a->jahr);
}

static void jahr_pruefen(Pruefung *p, const Auszug *a, const char *feld, int bis)
{
    int j = atoi(a->jahr);
    if (strlen(a->jahr) != 4 || !ziffern(a->jahr))
        FEHLER(feld, 0, "Jahr_Format", 2001, "Das Jahr '%s' ist ungültig (vierstellig erwartet).", a->jahr);
    else if (j < 2011 || j > bis)
        FEHLER(feld, 0, "Jahr_Bereich", 2002, "Das Jahr %d liegt außerhalb des zulässigen Bereichs (2011 bis %d).", j, bis);
}

static void zukunft_pruefen(Pruefung *p, const Auszug *a, const char *feld)
{
    Datum h = heute();
    int b = beginn(a->art, a->zeitraum);
    if (b && atoi(a->jahr) * 100 + b > h.j * 100 + h.m)
        FEHLER(feld, 0, "Zeitraum_Zukunft", 2004, "Der Zeitraum %s/%s liegt in der Zukunft (Prüfdatum %02d.%02d.%04d).",
               a->zeitraum, a->jahr, h.t, h.m, h.j);
}

static void ust_pruefen(xmlNodePtr an, const char *dav, Auszug *a, Pruefung *p)
{
    char w[256], feld[128];
    if (!an) { FEHLER("Nutzdaten/Anmeldungssteuern", 0, "Anmeldungssteuern", 1020, "Das Element Anmeldungssteuern fehlt."); return; }
    attr(an, "version", a->version, sizeof a->version);
    if (!*a->version)
        FEHLER("Anmeldungssteuern/@version", 0, "Version", 1021, "Die Version der Anmeldungssteuern fehlt.");
    else if (strncmp(a->version, dav + 6, 4))
        FEHLER("Anmeldungssteuern/@version", 0, "Version", 1022, "Die Version %s passt nicht zur Datenartversion %s.", a->version, dav);
    txt(kind(an, "Erstellungsdatum"), a->erstellt, sizeof a->erstellt);
    if (strlen(a->erstellt) != 8 || !ziffern(a->erstellt) || !datum_text_ok(a->erstellt))
        FEHLER("Anmeldungssteuern/Erstellungsdatum", 0, "Erstellungsdatum", 1023,
               "Das Erstellungsdatum '%s' ist kein gültiges Datum (JJJJMMTT).", a->erstellt);
    xmlNodePtr dl = kind(an, "DatenLieferant");
    char *dlw[] = {a->dl_name, a->dl_strasse, a->dl_plz, a->dl_ort};
    const char *dln[] = {"Name", "Strasse", "PLZ", "Ort"};
    for (int i = 0; i < 4; i++) {
        txt(kind(dl, dln[i]), dlw[i], i == 2 ? sizeof a->dl_plz : sizeof a->dl_name);
        snprintf(feld, sizeof feld, "Anmeldungssteuern/DatenLieferant/%s", dln[i]);
        if (!*dlw[i]) FEHLER(feld, 0, "DatenLieferant", 1024 + i, "Die Angabe %s des Datenlieferanten fehlt.", dln[i]);
    }
    xmlNodePtr sf = kind(an, "Steuerfall"), form = NULL, u = kind(sf, "Unternehmer");
    char name[128] = "", vorname[128] = "";
    txt(kind(u, "Bezeichnung"), a->unternehmer, sizeof a->unternehmer);
    txt(kind(u, "Name"), name, sizeof name);
    txt(kind(u, "Vorname"), vorname, sizeof vorname);
    if (!*a->unternehmer && *name) snprintf(a->unternehmer, sizeof a->unternehmer, "%s%s%s", vorname, *vorname ? " " : "", name);
    for (a->art = ART_USTVA; a->art <= ART_USTSV && !(form = kind(sf, FORM[a->art])); a->art++) {}
    if (!form) {
        a->art = ART_UNBEKANNT;
        FEHLER("Anmeldungssteuern/Steuerfall", 0, "Steuerfall", 1030,
               "Im Steuerfall fehlt die Anmeldung (Umsatzsteuervoranmeldung, Dauerfristverlaengerung oder Umsatzsteuersondervorauszahlung).");
        return;
    }
    const char *erlaubt = a->art == ART_USTVA ? KZ_USTVA : a->art == ART_USTSV ? KZ_USTSV : KZ_USTDV;
    for (xmlNodePtr c = form->children; c; c = c->next) {
        if (!ist_elem(c, NULL)) continue;
        const char *n = (const char *)c->name;
        txt(c, w, sizeof w);
        snprintf(feld, sizeof feld, "%s/%s", FORM[a->art], n);
        if (!strcmp(n, "Jahr")) snprintf(a->jahr, sizeof a->jahr, "%.15s", w);
        else if (!strcmp(n, "Zeitraum") && a->art == ART_USTVA) snprintf(a->zeitraum, sizeof a->zeitraum, "%.15s", w);
        else if (!strcmp(n, "Steuernummer")) snprintf(a->stnr, sizeof a->stnr, "%.31s", w);
        else if (!strncmp(n, "Kz", 2) && strlen(n) == 4 && ziffern(n + 2)) {
            const char *nr = n + 2;
            int cent = in_liste(KZ_CENT, nr);
            if (!in_liste(erlaubt, nr)) {
                FEHLER(feld, 0, "Kennzahl_unbekannt", 2010, "Die Kennzahl %s ist in der %s nicht vorgesehen.", nr, ART_NAME[a->art]);
                continue;
            }
            if (kz_wert(a, nr)) FEHLER(feld, 0, "Kennzahl_mehrfach", 2011, "Die Kennzahl %s ist mehrfach angegeben.", nr);
            else if (!strcmp(nr, "09")) { if (!*w) FEHLER(feld, 0, "Kz09", 2012, "Die Kennzahl 09 (Herstellerkennung) ist leer."); }
            else if (in_liste(KZ_MERKER, nr)) {
                if (strcmp(w, "1")) FEHLER(feld, 0, "Kennzahl_Merker", 2013, "Die Kennzahl %s darf nur den Wert 1 haben (angegeben: '%s').", nr, w);
            } else if (!ist_betrag(w, cent, a->art != ART_USTSV))
                FEHLER(feld, 0, "Kennzahl_Betrag", 2014, cent
                       ? "Der Betrag '%s' der Kennzahl %s ist ungültig (Euro mit höchstens zwei Nachkommastellen, Punkt als Dezimaltrennzeichen)."
                       : "Der Betrag '%s' der Kennzahl %s ist ungültig (nur volle Euro%s).", w, nr,
                       a->art == ART_USTSV ? ", nicht negativ" : "");
            if (a->anz_kz < 80 && !kz_wert(a, nr)) {
                snprintf(a->kz[a->anz_kz].nr, sizeof a->kz[0].nr, "%s", nr);
                snprintf(a->kz[a->anz_kz++].wert, sizeof a->kz[0].wert, "%s", w);
            }
        } else
            FEHLER(feld, 0, "Element_unbekannt", 2015, "Das Element <%s> ist in der %s nicht vorgesehen.", n, ART_NAME[a->art]);
    }
    Datum h = heute();
    snprintf(feld, sizeof feld, "%s/Jahr", FORM[a->art]);
    jahr_pruefen(p, a, feld, h.j + (a->art != ART_USTVA));
    if (*a->version && strlen(a->jahr) == 4 && zahl(a->version, 4) > atoi(a->jahr))
        FEHLER(feld, 0, "Version_Jahr", 2003, "Die Version %s der Anmeldungssteuern passt nicht zum Jahr %s.", a->version, a->jahr);
    if (a->art == ART_USTVA) {
        snprintf(feld, sizeof feld, "%s/Zeitraum", FORM[a->art]);
        if (!beginn(a->art, a->zeitraum))
            FEHLER(feld, 0, "Zeitraum", 2005, "Der Zeitraum '%s' ist ungültig (01 bis 12 für Monate, 41 bis 44 für Kalendervierteljahre).", a->zeitraum);
        else zukunft_pruefen(p, a, feld);
    }
    snprintf(feld, sizeof feld, "%s/Steuernummer", FORM[a->art]);
    if (!stnr_ok(a->stnr))
        FEHLER(feld, 0, "Steuernummer", 2020, "Die Steuernummer '%s' ist ungültig: erwartet werden 13 Ziffern im ELSTER-Format "
               "(Finanzamtsnummer eines Landes, 0, Bezirk und Unterscheidungsnummer mit Prüfziffer).", a->stnr);
    snprintf(feld, sizeof feld, "%s/Kz09", FORM[a->art]);
    if (!kz_wert(a, "09")) FEHLER(feld, 0, "Kz09", 2012, "Die Kennzahl 09 (Herstellerkennung) fehlt.");
    snprintf(feld, sizeof feld, "%s/Kz38", FORM[a->art]);
    if (a->art == ART_USTSV && !kz_wert(a, "38")) FEHLER(feld, 0, "Kz38", 2016, "Die Kennzahl 38 (Sondervorauszahlung) fehlt.");
    /* Hinweise (nur mit Flag 128 ausgewertet) */
    if (a->art == ART_USTSV && kz_wert(a, "38") && !strcmp(kz_wert(a, "38"), "0"))
        HINWEIS(feld, 0, "Kz38_Null", 3001, "Die Sondervorauszahlung (Kennzahl 38) beträgt 0 Euro.");
    if (kz_wert(a, "10"))
        HINWEIS("Kz10", 0, "Berichtigung", 3002, "Es handelt sich um eine berichtigte Anmeldung (Kennzahl 10).");
    if (a->art == ART_USTVA && !kz_wert(a, "83"))
        HINWEIS("Umsatzsteuervoranmeldung/Kz83", 0, "Kz83_fehlt", 3003,
                "Die Kennzahl 83 (verbleibende Umsatzsteuer-Vorauszahlung bzw. Überschuss) ist nicht angegeben.");
}

/* ZM, wie ZMPartBuilder sie schreibt: zm(@version) mit Jahr, Zeitraum, UStIdNr, Berichtigung, Anzeige,
 * Widerruf, Unternehmer(Name, Strasse, Hausnummer, PLZ, Ort) und je Zeile Meldung(UStIdNr, Betrag, Art) */
static void zm_pruefen(xmlNodePtr zm, Auszug *a, Pruefung *p)
{
    char v[32], feld[64], u[5][96];
    static const char *UN[] = {"Name", "Strasse", "Hausnummer", "PLZ", "Ort"};
    a->art = ART_ZM;
    if (!zm) { FEHLER("Nutzdaten/zm", 0, "zm", 1040, "Das Element zm fehlt."); return; }
    attr(zm, "version", v, sizeof v);
    if (strcmp(v, "000005"))
        FEHLER("zm/@version", 0, "zm_Version", 1041, "Die Version des Elements zm muss 000005 sein (angegeben: '%s').", v);
    for (xmlNodePtr c = zm->children; c; c = c->next) {
        if (!ist_elem(c, NULL)) continue;
        const char *n = (const char *)c->name;
        snprintf(feld, sizeof feld, "zm/%s", n);
        if (!strcmp(n, "Meldung")) {
            if (a->anz_zeilen == a->cap_zeilen) {
                int cap = a->cap_zeilen ? a->cap_zeilen * 2 : 32;
                Zeile *neu = realloc(a->zeilen, (size_t)cap * sizeof *neu);
                if (!neu) return;
                a->zeilen = neu;
                a->cap_zeilen = cap;
            }
            Zeile *z = &a->zeilen[a->anz_zeilen++];
            char w[64];
            size_t k = 0;
            txt(kind(c, "UStIdNr"), w, sizeof w);
            for (const char *s = w; *s && k < sizeof z->ustid - 1; s++)
                if (*s != ' ') z->ustid[k++] = (char)toupper((unsigned char)*s);
            z->ustid[k] = 0;
            txt(kind(c, "Betrag"), z->betrag, sizeof z->betrag);
            txt(kind(c, "Art"), z->art, sizeof z->art);
            for (char *s = z->art; *s; s++) *s = (char)toupper((unsigned char)*s);
        } else if (!strcmp(n, "Unternehmer")) {
            for (int i = 0; i < 5; i++) txt(kind(c, UN[i]), u[i], sizeof u[i]);
            if (!*u[0]) FEHLER("zm/Unternehmer/Name", 0, "ZM_Unternehmer", 2037, "Der Name des Unternehmers fehlt.");
            snprintf(a->unternehmer, sizeof a->unternehmer, "%s, %s %s, %s %s", u[0], u[1], u[2], u[3], u[4]);
        } else if (!strcmp(n, "Jahr")) txt(c, a->jahr, sizeof a->jahr);
        else if (!strcmp(n, "Zeitraum")) txt(c, a->zeitraum, sizeof a->zeitraum);
        else if (!strcmp(n, "UStIdNr")) txt(c, a->eigene_ustid, sizeof a->eigene_ustid);
        else if (!strcmp(n, "Berichtigung")) txt(c, a->berichtigung, sizeof a->berichtigung);
        else if (!strcmp(n, "Anzeige") || !strcmp(n, "Widerruf")) {
            txt(c, v, sizeof v);
            if (*v && strcmp(v, "true") && strcmp(v, "false"))
                FEHLER(feld, 0, "ZM_Merker", 2038, "Die Angabe %s '%s' ist ungültig (true oder false).", n, v);
            if (!strcmp(v, "true")) snprintf(n[0] == 'A' ? a->anzeige : a->widerruf, 8, "true");
        } else
            FEHLER(feld, 0, "Element_unbekannt", 2015, "Das Element <%s> ist in der Zusammenfassenden Meldung nicht vorgesehen.", n);
    }
    jahr_pruefen(p, a, "zm/Jahr", heute().j);
    if (!beginn(ART_ZM, a->zeitraum))
        FEHLER("zm/Zeitraum", 0, "ZM_Zeitraum", 2030, "Der Meldezeitraum '%s' ist ungültig (1-4 Quartal, 5 Kalenderjahr, "
               "11-14 Zweimonatszeitraum, 21-32 Monat).", a->zeitraum);
    else zukunft_pruefen(p, a, "zm/Zeitraum");
    if (strlen(a->eigene_ustid) != 11 || strncmp(a->eigene_ustid, "DE", 2) || !ziffern(a->eigene_ustid + 2))
        FEHLER("zm/UStIdNr", 0, "ZM_eigene_UStIdNr", 2031, "Die eigene USt-IdNr. '%s' ist ungültig (DE und 9 Ziffern).", a->eigene_ustid);
    if (*a->berichtigung && strcmp(a->berichtigung, "10") && strcmp(a->berichtigung, "11"))
        FEHLER("zm/Berichtigung", 0, "ZM_Berichtigung", 2032, "Die Angabe zur Berichtigung '%s' ist ungültig (10 oder 11).", a->berichtigung);
    if (!a->anz_zeilen) FEHLER("zm/Meldung", 0, "ZM_Zeilen", 2033, "Die Zusammenfassende Meldung enthält keine Meldezeile.");
    for (int i = 0; i < a->anz_zeilen; i++) {
        Zeile *z = &a->zeilen[i];
        char land[3] = {z->ustid[0], z->ustid[0] ? z->ustid[1] : 0, 0};
        size_t l = strlen(z->ustid);
        int ok = l >= 4 && l <= 14 && in_liste(EU_LAENDER, land);
        for (size_t k = 2; ok && k < l; k++) ok = isalnum((unsigned char)z->ustid[k]);
        if (!ok)
            FEHLER("zm/Meldung/UStIdNr", i + 1, "ZM_UStIdNr", 2034, "Zeile %d: Die USt-IdNr. '%s' ist ungültig "
                   "(Länderkennzeichen eines anderen EU-Mitgliedstaats und 2 bis 12 Zeichen).", i + 1, z->ustid);
        if (!ist_betrag(z->betrag, 0, 1))
            FEHLER("zm/Meldung/Betrag", i + 1, "ZM_Betrag", 2035, "Zeile %d: Der Betrag '%s' ist ungültig (volle Euro).", i + 1, z->betrag);
        if (!in_liste(" L S D ", z->art))
            FEHLER("zm/Meldung/Art", i + 1, "ZM_Art", 2036, "Zeile %d: Die Art der Leistung '%s' ist ungültig "
                   "(L Lieferung, S sonstige Leistung, D Dreiecksgeschäft).", i + 1, z->art);
    }
}

static void pruefen(xmlDocPtr doc, const char *dav, Auszug *a, Pruefung *p)
{
    int zm = !strcmp(dav, "ZMDO");
    xmlNodePtr root = xmlDocGetRootElement(doc);
    xmlNodePtr th = kind(root, "TransferHeader");
    xmlNodePtr ndh = pfad(root, "DatenTeil/Nutzdatenblock/NutzdatenHeader");
    xmlNodePtr nd = pfad(root, "DatenTeil/Nutzdatenblock/Nutzdaten");
    txt(kind(ndh, "NutzdatenTicket"), a->nd_ticket, sizeof a->nd_ticket);
    p->ticket = a->nd_ticket;
    if (!ist_elem(root, "Elster") || !root->ns || strcmp((const char *)root->ns->href, NS_V11))
        FEHLER("Elster", 0, "Wurzelelement", 1001, "Das Wurzelelement muss <Elster> im Namensraum " NS_V11 " sein.");
    if (!th) FEHLER("TransferHeader", 0, "TransferHeader", 1002, "Der TransferHeader fehlt.");
    char *thw[] = {a->verfahren, a->datenart, a->vorgang, a->testmerker, a->hersteller_id, a->datenlieferant};
    const char *thn[] = {"Verfahren", "DatenArt", "Vorgang", "Testmerker", "HerstellerID", "DatenLieferant"};
    size_t thl[] = {sizeof a->verfahren, sizeof a->datenart, sizeof a->vorgang, sizeof a->testmerker,
                    sizeof a->hersteller_id, sizeof a->datenlieferant};
    for (int i = 0; th && i < 6; i++) txt(kind(th, thn[i]), thw[i], thl[i]);
    if (th) {
        if (strcmp(a->verfahren, zm ? "ElsterExtern" : "ElsterAnmeldung"))
            FEHLER("TransferHeader/Verfahren", 0, "TH_Verfahren", 1003, "Das Verfahren muss für %s '%s' lauten (angegeben: '%s').",
                   dav, zm ? "ElsterExtern" : "ElsterAnmeldung", a->verfahren);
        if (strcmp(a->datenart, zm ? "ZMDO" : "UStVA"))
            FEHLER("TransferHeader/DatenArt", 0, "TH_DatenArt", 1004, "Die Datenart '%s' passt nicht zur Datenartversion %s.", a->datenart, dav);
        if (strcmp(a->vorgang, "send-Auth") && strcmp(a->vorgang, "send-NoSig"))
            FEHLER("TransferHeader/Vorgang", 0, "TH_Vorgang", 1005, "Der Vorgang '%s' ist unbekannt (send-Auth oder send-NoSig).", a->vorgang);
        if (strlen(a->hersteller_id) != 5 || !ziffern(a->hersteller_id))
            FEHLER("TransferHeader/HerstellerID", 0, "TH_HerstellerID", 1006, "Die HerstellerID '%s' muss aus 5 Ziffern bestehen.", a->hersteller_id);
        if (!*a->datenlieferant)
            FEHLER("TransferHeader/DatenLieferant", 0, "TH_DatenLieferant", 1007, "Der Datenlieferant fehlt.");
        if (kind(th, "Testmerker") && (strlen(a->testmerker) != 9 || !ziffern(a->testmerker)))
            FEHLER("TransferHeader/Testmerker", 0, "TH_Testmerker", 1008, "Der Testmerker '%s' muss aus 9 Ziffern bestehen.", a->testmerker);
    }
    if (!ndh) FEHLER("NutzdatenHeader", 0, "NutzdatenHeader", 1010, "Der NutzdatenHeader fehlt.");
    else {
        txt(kind(ndh, "Empfaenger"), a->empfaenger, sizeof a->empfaenger);
        txt(pfad(ndh, "Hersteller/ProduktName"), a->produkt, sizeof a->produkt);
        if (!*a->nd_ticket) FEHLER("NutzdatenHeader/NutzdatenTicket", 0, "NDH_Ticket", 1011, "Das NutzdatenTicket fehlt.");
        if (zm ? strcmp(a->empfaenger, "BF") != 0 : (strlen(a->empfaenger) != 4 || !ziffern(a->empfaenger)))
            FEHLER("NutzdatenHeader/Empfaenger", 0, "NDH_Empfaenger", 1012, zm
                   ? "Der Empfänger '%s' ist ungültig (BF, Bundeszentralamt für Steuern)."
                   : "Der Empfänger '%s' ist ungültig (vierstellige Finanzamtsnummer).", a->empfaenger);
        if (!*a->produkt) FEHLER("NutzdatenHeader/Hersteller/ProduktName", 0, "NDH_Produkt", 1013, "Der Produktname fehlt.");
    }
    if (!nd) FEHLER("Nutzdaten", 0, "Nutzdaten", 1014, "Die Nutzdaten fehlen.");
    else if (zm) zm_pruefen(kind(nd, "zm"), a, p);
    else ust_pruefen(kind(nd, "Anmeldungssteuern"), dav, a, p);
}

static int testfall(const Auszug *a)
{
    return *a->testmerker && strcmp(a->testmerker, "0") && strcmp(a->testmerker, "000000000");
}

/* ------------------------------------------------------------------ PDF */
/* UTF-8 -> Windows-1252 (WinAnsiEncoding); nicht darstellbare Zeichen werden '?' */
static void nach_cp1252(const char *s, Puffer *aus)
{
    static const struct { unsigned cp; char b; } SONDER[] = {
        {0x20AC, '\x80'}, {0x201A, '\x82'}, {0x201E, '\x84'}, {0x2026, '\x85'}, {0x2018, '\x91'}, {0x2019, '\x92'},
        {0x201C, '\x93'}, {0x201D, '\x94'}, {0x2022, '\x95'}, {0x2013, '\x96'}, {0x2014, '\x97'}, {0x00AD, '-'}};
    const unsigned char *u = (const unsigned char *)s;
    while (*u) {
        unsigned cp = *u++;
        int folge = cp >= 0xF0 ? 3 : cp >= 0xE0 ? 2 : cp >= 0xC0 ? 1 : 0;
        if (folge) cp &= 0x3F >> folge;
        for (; folge && (*u & 0xC0) == 0x80; folge--) cp = (cp << 6) | (*u++ & 0x3F);
        char b = '?';
        if (cp == '\n' || cp == '\r' || cp == '\t') b = ' ';
        else if ((cp >= 0x20 && cp < 0x7F) || (cp >= 0xA0 && cp <= 0xFF && cp != 0xAD)) b = (char)cp;
        for (size_t i = 0; i < sizeof SONDER / sizeof SONDER[0]; i++) if (SONDER[i].cp == cp) b = SONDER[i].b;
        pb_add(aus, &b, 1);
    }
}

/* eine Druckzeile: Stil (0 normal, 1 fett, 2 Titel) + Text, bei Bedarf umbrochen */
static void dz(Puffer *d, int stil, const char *fmt, ...)
{
    char roh[1024];
    Puffer c = {0};
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(roh, sizeof roh, fmt, ap);
    va_end(ap);
    nach_cp1252(roh, &c);
    size_t breite = stil == 2 ? 60 : 92;
    const char *s = c.s ? c.s : "";
    do {
        size_t l = strlen(s);
        if (l > breite) {
            l = breite;
            while (l > breite / 2 && s[l] != ' ') l--;
            if (s[l] != ' ') l = breite;
        }
        char st = (char)('0' + stil);
        pb_add(d, &st, 1);
        pb_add(d, s, l);
        pb_add(d, "\n", 1);
        s += l;
        while (*s == ' ') s++;
    } while (*s);
    pb_frei(&c);
}

static void pdf_text(Puffer *p, const char *s, size_t n)
{
    for (size_t i = 0; i < n; i++) {
        unsigned char b = (unsigned char)s[i];
        if (b == '(' || b == ')' || b == '\\') pb_fmt(p, "\\%c", b);
        else if (b < 32 || b > 126) pb_fmt(p, "\\%03o", b);
        else pb_add(p, s + i, 1);
    }
}

static int pdf_schreiben(const char *datei, const Puffer *d, const char *titel, const char *fuss, int nur_erste)
{
    Puffer *seite = NULL, out = {0}, tmp = {0};
    int ns = 0, y = 0, ok = 0;
    for (const char *z = d->s ? d->s : ""; *z;) {
        const char *ende = strchr(z, '\n');
        int stil = z[0] - '0', gr = stil == 2 ? 15 : stil == 1 ? 11 : 10;
        if (!ns || y - (gr + 5) < 70) {
            if (nur_erste && ns == 1) break;
            Puffer *neu = realloc(seite, (size_t)(ns + 1) * sizeof *neu);
            if (!neu) goto fertig;
            seite = neu;
            memset(&seite[ns++], 0, sizeof *seite);
            y = 800;
        }
        y -= gr + 5;
        pb_fmt(&seite[ns - 1], "BT /F%d %d Tf 56 %d Td (", stil ? 2 : 1, gr, y);
        pdf_text(&seite[ns - 1], z + 1, (size_t)(ende - z - 1));
        pb_str(&seite[ns - 1], ") Tj ET\n");
        z = ende + 1;
    }
    long *off = calloc((size_t)(6 + 2 * ns), sizeof *off);
    if (!off) goto fertig;
    Datum h = heute();
    pb_str(&out, "%PDF-1.4\n%\xE2\xE3\xCF\xD3\n");
    off[1] = (long)out.n;
    pb_str(&out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    off[2] = (long)out.n;
    pb_fmt(&out, "2 0 obj\n<< /Type /Pages /Count %d /Kids [", ns);
    for (int k = 0; k < ns; k++) pb_fmt(&out, " %d 0 R", 6 + 2 * k);
    pb_str(&out, " ] >>\nendobj\n");
    for (int f = 0; f < 2; f++) {
        off[3 + f] = (long)out.n;
        pb_fmt(&out, "%d 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica%s /Encoding /WinAnsiEncoding >>\nendobj\n",
               3 + f, f ? "-Bold" : "");
    }
    off[5] = (long)out.n;
    nach_cp1252(titel, &tmp);
    pb_str(&out, "5 0 obj\n<< /Title (");
    pdf_text(&out, tmp.s ? tmp.s : "", tmp.n);
    pb_fmt(&out, ") /Producer (ERiC-Nachbildung libericapi.so) /CreationDate (D:%04d%02d%02d%02d%02d%02d) >>\nendobj\n",
           h.j, h.m, h.t, h.h, h.mi, h.s);
    pb_leeren(&tmp);
    if (fuss) nach_cp1252(fuss, &tmp);
    for (int k = 0; k < ns; k++) {
        Puffer inhalt = {0};
        pb_add(&inhalt, seite[k].s ? seite[k].s : "", seite[k].n);
        if (tmp.n) {
            pb_str(&inhalt, "BT /F1 8 Tf 56 40 Td (");
            pdf_text(&inhalt, tmp.s, tmp.n);
            pb_str(&inhalt, ") Tj ET\n");
        }
        pb_fmt(&inhalt, "BT /F1 8 Tf 480 28 Td (Seite %d von %d) Tj ET\n", k + 1, ns);
        off[6 + 2 * k] = (long)out.n;
        pb_fmt(&out, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources "
               "<< /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents %d 0 R >>\nendobj\n", 6 + 2 * k, 7 + 2 * k);
        off[7 + 2 * k] = (long)out.n;
        pb_fmt(&out, "%d 0 obj\n<< /Length %zu >>\nstream\n", 7 + 2 * k, inhalt.n);
        pb_add(&out, inhalt.s, inhalt.n);
        pb_str(&out, "\nendstream\nendobj\n");
        pb_frei(&inhalt);
    }
    size_t xref = out.n;
    pb_fmt(&out, "xref\n0 %d\n0000000000 65535 f \n", 6 + 2 * ns);
    for (int i = 1; i < 6 + 2 * ns; i++) pb_fmt(&out, "%010ld 00000 n \n", off[i]);
    pb_fmt(&out, "trailer\n<< /Size %d /Root 1 0 R /Info 5 0 R >>\nstartxref\n%zu\n%%%%EOF\n", 6 + 2 * ns, xref);
    free(off);
    FILE *f = fopen(datei, "wb");
    if (f) {
        ok = fwrite(out.s, 1, out.n, f) == out.n;
        ok = (fclose(f) == 0) && ok;
    }
fertig:
    for (int k = 0; k < ns; k++) pb_frei(&seite[k]);
    free(seite);
    pb_frei(&out);
    pb_frei(&tmp);
    return ok;
}

typedef struct { char ticket[40], code[16], text[512], info[1024]; Datum eingang; } Sendung;

/* Parameterstrukturen, Feldreihenfolge wie in den Java-Klassen */
typedef struct { int version, vorschau, ersteSeite, duplexDruck; const char *pdfName, *fussText; } EricDruckParameter;
typedef struct { int version; long zertifikatHandle; const char *pin, *abrufCode; } EricVerschluesselungsParameter;

static int drucken(const Auszug *a, const EricDruckParameter *dp, const Sendung *s)
{
    Puffer d = {0};
    char zr[96], w[160], titel[160];
    const Amt *fa = amt_suchen(a->empfaenger);
    zeitraum_text(a, zr, sizeof zr);
    snprintf(titel, sizeof titel, "%s %s", ART_NAME[a->art], a->jahr);
    dz(&d, 2, "%s", titel);
    dz(&d, 1, "%s", dp->vorschau == 1 ? "Vorschau - nicht zur Abgabe beim Finanzamt bestimmt"
                    : s ? "Übertragungsprotokoll" : "Ausdruck");
    if (testfall(a)) dz(&d, 1, "Testfall (Testmerker %s) - die Daten werden nicht weiterverarbeitet", a->testmerker);
    dz(&d, 0, "");
    if (a->art == ART_ZM) {
        dz(&d, 0, "Empfänger: Bundeszentralamt für Steuern (%s)", a->empfaenger);
        dz(&d, 0, "Meldezeitraum: %s", zr);
        dz(&d, 0, "USt-IdNr. des Unternehmers: %s", *a->eigene_ustid ? a->eigene_ustid : "keine Angabe");
        if (!strcmp(a->berichtigung, "11")) dz(&d, 0, "Berichtigte Meldung");
        if (*a->anzeige) dz(&d, 0, "Anzeige: ja");
        if (*a->widerruf) dz(&d, 0, "Widerruf: ja");
    } else {
        dz(&d, 0, "Steuernummer: %s", a->stnr);
        dz(&d, 0, "Finanzamt: %s%s%s", a->empfaenger, fa ? " " : "", fa ? fa->name : "");
        dz(&d, 0, "Zeitraum: %s", zr);
    }
    if (*a->unternehmer) dz(&d, 0, "Unternehmer: %s", a->unternehmer);
    if (*a->dl_name) dz(&d, 0, "Datenlieferant: %s, %s, %s %s", a->dl_name, a->dl_strasse, a->dl_plz, a->dl_ort);
    else if (*a->datenlieferant) dz(&d, 0, "Datenlieferant: %s", a->datenlieferant);
    if (*a->erstellt) dz(&d, 0, "Erstellungsdatum: %.2s.%.2s.%.4s", a->erstellt + 6, a->erstellt + 4, a->erstellt);
    dz(&d, 0, "Hersteller-ID: %s, Produkt: %s", a->hersteller_id, a->produkt);
    dz(&d, 0, "");
    if (a->art == ART_ZM) {
        long long summe = 0;
        dz(&d, 1, "Meldezeilen (Nr. / USt-IdNr. / Betrag in Euro / Art der Leistung)");
        for (int i = 0; i < a->anz_zeilen; i++) {
            const Zeile *z = &a->zeilen[i];
            summe += atoll(z->betrag);
            betrag_de(z->betrag, w, sizeof w);
            dz(&d, 0, "%d.  %s  %s  %s", i + 1, z->ustid, w, !strcmp(z->art, "L") ? "L (Lieferung)"
               : !strcmp(z->art, "S") ? "S (sonstige Leistung)" : !strcmp(z->art, "D") ? "D (Dreiecksgeschäft)" : z->art);
        }
        snprintf(zr, sizeof zr, "%lld", summe);
        betrag_de(zr, w, sizeof w);
        dz(&d, 1, "Summe: %s Euro", w);
    } else {
        dz(&d, 1, "Kennzahlen");
        for (int i = 0; i < a->anz_kz; i++) {
            const char *text = "";
            for (size_t k = 0; k < sizeof KZ_TEXT / sizeof KZ_TEXT[0]; k++)
                if (!strcmp(KZ_TEXT[k].nr, a->kz[i].nr)) text = KZ_TEXT[k].text;
            if (!strcmp(a->kz[i].nr, "09") || in_liste(KZ_MERKER, a->kz[i].nr)) snprintf(w, sizeof w, "%s", a->kz[i].wert);
            else betrag_de(a->kz[i].wert, w, sizeof w);
            dz(&d, 0, "Kz %s%s%s: %s", a->kz[i].nr, *text ? " " : "", text, w);
        }
    }
    if (s) {
        dz(&d, 0, "");
        dz(&d, 1, "Übertragung");
        dz(&d, 0, "Transferticket: %s", s->ticket);
        dz(&d, 0, "Eingang: %02d.%02d.%04d %02d:%02d:%02d", s->eingang.t, s->eingang.m, s->eingang.j,
           s->eingang.h, s->eingang.mi, s->eingang.s);
        dz(&d, 0, "Ergebnis: %s (Code %s): %s", strcmp(s->code, "0") ? "abgewiesen" : "angenommen", s->code, s->text);
        dz(&d, 0, "%s", s->info);
    }
    dz(&d, 0, "");
    dz(&d, 0, "Erstellt von der ERiC-Nachbildung (libericapi.so) dieses Projekts - kein amtliches Dokument.");
    int ok = pdf_schreiben(dp->pdfName, &d, titel, dp->fussText, dp->vorschau == 1 && dp->ersteSeite == 1);
    pb_frei(&d);
    return ok;
}

/* ------------------------------------------------------------------ Server des Finanzamts */
static void senden(const char *xml, const Auszug *a, int mit_zertifikat, Sendung *s, Puffer *aus)
{
    uint64_t hash = 1469598103934665603ULL; /* FNV-1a über den gesendeten Inhalt */
    for (const unsigned char *c = (const unsigned char *)xml; *c; c++) hash = (hash ^ *c) * 1099511628211ULL;
    snprintf(s->ticket, sizeof s->ticket, "TT%016llX", (unsigned long long)hash);
    s->eingang = heute();
    char zr[96], summe[96] = "", ndh_code[16] = "0", ndh_text[512] = "Die Nutzdaten wurden angenommen.", wo[160];
    const Amt *fa = amt_suchen(a->empfaenger);
    int ust = a->art != ART_ZM;
    zeitraum_text(a, zr, sizeof zr);
    snprintf(s->code, sizeof s->code, "0");
    snprintf(s->text, sizeof s->text, "Die Daten wurden erfolgreich angenommen.");
    if (ust && !strcmp(a->vorgang, "send-Auth") && !mit_zertifikat) {
        snprintf(s->code, sizeof s->code, "%d", RC_TH);
        snprintf(s->text, sizeof s->text, "Fehler im TransferHeader: Der Vorgang send-Auth verlangt eine Authentifizierung "
                 "mit Zertifikat, es wurde aber keines übergeben.");
        ndh_code[0] = ndh_text[0] = 0;
    } else if (ust ? strncmp(a->stnr, a->empfaenger, 4) != 0 : strcmp(a->empfaenger, "BF") != 0) {
        snprintf(s->code, sizeof s->code, "%d", RC_NDH);
        snprintf(ndh_code, sizeof ndh_code, "%d", RC_NDH);
        snprintf(s->text, sizeof s->text, "Fehler im NutzdatenHeader.");
        if (ust) snprintf(ndh_text, sizeof ndh_text, "Die Steuernummer %s gehört nicht zum Empfänger-Finanzamt %s.", a->stnr, a->empfaenger);
        else snprintf(ndh_text, sizeof ndh_text, "Empfänger einer Zusammenfassenden Meldung ist das Bundeszentralamt für Steuern (BF).");
    }
    if (ust) snprintf(wo, sizeof wo, "Finanzamt %s (%s)", fa ? fa->name : a->empfaenger, a->empfaenger);
    else snprintf(wo, sizeof wo, "Bundeszentralamt für Steuern");
    if (!ust) {
        long long sum = 0;
        char z[32], de[48];
        for (int i = 0; i < a->anz_zeilen; i++) sum += atoll(a->zeilen[i].betrag);
        snprintf(z, sizeof z, "%lld", sum);
        betrag_de(z, de, sizeof de);
        snprintf(summe, sizeof summe, " mit %d Meldezeile(n), Summe %s Euro", a->anz_zeilen, de);
    }
    if (!strcmp(s->code, "0"))
        snprintf(s->info, sizeof s->info, "Eingang bestätigt: %s %s%s%s%s, am %02d.%02d.%04d um %02d:%02d:%02d beim %s, "
                 "Transferticket %s.%s", ART_NAME[a->art], zr, ust ? ", Steuernummer " : "", ust ? a->stnr : "", summe,
                 s->eingang.t, s->eingang.m, s->eingang.j, s->eingang.h, s->eingang.mi, s->eingang.s, wo, s->ticket,
                 testfall(a) ? " Testfall: die Daten werden nicht weiterverarbeitet." : "");
    else
        snprintf(s->info, sizeof s->info, "Nicht angenommen: %s %s (Transferticket %s). %s %s", ART_NAME[a->art], zr,
                 s->ticket, s->text, ndh_text);
    pb_str(aus, XML_KOPF "<Elster xmlns=\"" NS_V11 "\">\n  <TransferHeader version=\"11\">\n");
    const char *name[] = {"Verfahren", "DatenArt", "Vorgang", "TransferTicket", "Testmerker", "HerstellerID", "DatenLieferant"};
    const char *wert[] = {a->verfahren, a->datenart, a->vorgang, s->ticket, a->testmerker, a->hersteller_id, a->datenlieferant};
    for (int i = 0; i < 7; i++)
        if (i != 4 || *a->testmerker) pb_elem(aus, "    ", name[i], wert[i]);
    pb_fmt(aus, "    <EingangsDatum>%04d%02d%02d%02d%02d%02d</EingangsDatum>\n", s->eingang.j, s->eingang.m,
           s->eingang.t, s->eingang.h, s->eingang.mi, s->eingang.s);
    pb_str(aus, "    <RC>\n      <Rueckgabe>\n");
    pb_elem(aus, "        ", "Code", s->code);
    pb_elem(aus, "        ", "Text", s->text);
    pb_str(aus, "      </Rueckgabe>\n    </RC>\n    <Zusatz>\n");
    pb_elem(aus, "      ", "ElsterInfo", s->info);
    pb_str(aus, "    </Zusatz>\n  </TransferHeader>\n  <DatenTeil>\n    <Nutzdatenblock>\n"
                "      <NutzdatenHeader version=\"11\">\n");
    pb_elem(aus, "        ", "NutzdatenTicket", a->nd_ticket);
    pb_fmt(aus, "        <Empfaenger id=\"%s\">", ust ? "F" : "L");
    pb_esc(aus, a->empfaenger);
    pb_str(aus, "</Empfaenger>\n");
    if (*ndh_code) {
        pb_str(aus, "        <RC>\n          <Rueckgabe>\n");
        pb_elem(aus, "            ", "Code", ndh_code);
        pb_elem(aus, "            ", "Text", ndh_text);
        pb_str(aus, "          </Rueckgabe>\n        </RC>\n");
    }
    pb_str(aus, "      </NutzdatenHeader>\n    </Nutzdatenblock>\n  </DatenTeil>\n</Elster>\n");
}

API int EricGetErrormessagesFromXMLAnswer(const char *antwort, Puffer *ticket, Puffer *code, Puffer *text, Puffer *ndh)
{
    char w[1024];
    SPERREN;
    if (!puffer_ok(ticket) || !puffer_ok(code) || !puffer_ok(text) || !puffer_ok(ndh)) RUECK(RC_PUFFER);
    pb_leeren(ticket); pb_leeren(code); pb_leeren(text); pb_leeren(ndh);
    if (!antwort) RUECK(RC_PARAMETER);
    xmlDocPtr doc = xml_lesen(antwort, 0, NULL);
    if (!doc) RUECK(RC_XML);
    xmlNodePtr root = xmlDocGetRootElement(doc), th = kind(root, "TransferHeader");
    if (!th) { xmlFreeDoc(doc); RUECK(RC_TH); }
    txt(kind(th, "TransferTicket"), w, sizeof w); pb_str(ticket, w);
    txt(pfad(th, "RC/Rueckgabe/Code"), w, sizeof w); pb_str(code, w);
    txt(pfad(th, "RC/Rueckgabe/Text"), w, sizeof w); pb_str(text, w);
    pb_str(ndh, XML_KOPF "<EricGetErrormessagesFromXMLAnswer>\n");
    for (xmlNodePtr b = kind(root, "DatenTeil") ? kind(root, "DatenTeil")->children : NULL; b; b = b->next) {
        xmlNodePtr h = ist_elem(b, "Nutzdatenblock") ? kind(b, "NutzdatenHeader") : NULL;
        if (!h) continue;
        const char *teil[] = {"NutzdatenTicket", "Empfaenger", "RC/Rueckgabe/Code", "RC/Rueckgabe/Text"};
        const char *name[] = {"NutzdatenTicket", "Empfaenger", "Code", "Text"};
        pb_str(ndh, "  <Nutzdatenheader>\n");
        for (int i = 0; i < 4; i++) { txt(pfad(h, teil[i]), w, sizeof w); pb_elem(ndh, "    ", name[i], w); }
        pb_str(ndh, "  </Nutzdatenheader>\n");
    }
    pb_str(ndh, "</EricGetErrormessagesFromXMLAnswer>\n");
    xmlFreeDoc(doc);
    RUECK(RC_OK);
}

/* ------------------------------------------------------------------ Zertifikate */
static long zert_handle[16], zert_naechstes = 0x5A17;

API int EricGetHandleToCertificate(long *handle, int *pinStatus, const char *pfad_)
{
    struct stat st;
    SPERREN;
    if (!handle) RUECK(RC_PARAMETER);
    *handle = 0;
    if (pinStatus) *pinStatus = 0;
    if (!pfad_ || !*pfad_ || stat(pfad_, &st) != 0) RUECK(RC_ZERT_FEHLT);
    for (int i = 0; i < 16; i++) {
        if (!zert_handle[i]) {
            *handle = zert_handle[i] = ++zert_naechstes;
            if (pinStatus) *pinStatus = 1; /* PIN wird beim Senden verlangt */
            RUECK(RC_OK);
        }
    }
    RUECK(RC_ZERT_HANDLE);
}

static int zert_index(long h)
{
    for (int i = 0; h && i < 16; i++)
        if (zert_handle[i] == h) return i;
    return -1;
}

API int EricCloseHandleToCertificate(long handle)
{
    SPERREN;
    int i = zert_index(handle);
    if (i < 0) RUECK(RC_ZERT_HANDLE);
    zert_handle[i] = 0;
    RUECK(RC_OK);
}

/* ------------------------------------------------------------------ Bearbeitung */
static int vorgang(const char *xml, const char *dav, int flags, const EricDruckParameter *druck,
                   const EricVerschluesselungsParameter *krypto, int *transfer, Puffer *rueck, Puffer *antwort)
{
    static int transfer_zaehler;
    if (!puffer_ok(rueck) || !puffer_ok(antwort)) return RC_PUFFER;
    pb_leeren(rueck);
    pb_leeren(antwort);
    if (!xml || !dav || !flags || (flags & ~(2 | 4 | 32 | 128))) return RC_PARAMETER;
    if (!dav_ok(dav)) return RC_DATENARTVERSION;
    if ((flags & 32) && (!druck || druck->version != 2 || !druck->pdfName || !*druck->pdfName)) return RC_PARAMETER;
    if (krypto && krypto->version != 2) return RC_PARAMETER;

    Pruefung pr = {0}, *p = &pr;
    Auszug a;
    Puffer parsefehler = {0};
    int rc = RC_OK;
    memset(&a, 0, sizeof a);
    pr.max = atoi(einst("validieren.fehler_max"));
    xmlDocPtr doc = xml_lesen(xml, 0, &parsefehler);
    if (doc) pruefen(doc, dav, &a, p);
    else if (flags & (2 | 4 | 128)) FEHLER("", 0, "XML_Wohlgeformtheit", 1000, "%s", parsefehler.s);
    else { rc = RC_XML; goto ende; }
    if (pr.fehler && (flags & (2 | 4 | 128))) rc = RC_PRUEF_FEHLER;
    else if (pr.hinweise && (flags & 128) && !(flags & (4 | 32))) rc = RC_HINWEISE;
    if (rc == RC_PRUEF_FEHLER || (pr.hinweise && (flags & 128))) {
        pb_str(rueck, XML_KOPF "<EricBearbeiteVorgang>\n");
        pb_add(rueck, pr.xml.s ? pr.xml.s : "", pr.xml.n);
        pb_str(rueck, "</EricBearbeiteVorgang>\n");
    }
    if (rc != RC_OK) goto ende;
    Sendung s;
    FILE *probe = (flags & 32) ? fopen(druck->pdfName, "ab") : NULL; /* Protokoll schreibbar, bevor gesendet wird? */
    if ((flags & 32) && !probe) { rc = RC_DRUCK; goto ende; }
    if (probe) fclose(probe);
    if (flags & 4) {
        if (krypto && zert_index(krypto->zertifikatHandle) < 0) { rc = RC_ZERT_HANDLE; goto ende; }
        if (krypto && (!krypto->pin || !*krypto->pin)) { rc = RC_PIN; goto ende; }
        senden(xml, &a, krypto != NULL, &s, antwort);
        if (transfer) *transfer = ++transfer_zaehler;
    }
    if ((flags & 32) && !drucken(&a, druck, (flags & 4) ? &s : NULL)) rc = RC_DRUCK;
ende:
    if (doc) xmlFreeDoc(doc);
    pb_frei(&pr.xml);
    pb_frei(&parsefehler);
    free(a.zeilen);
    return rc;
}

API int EricBearbeiteVorgang(const char *xml, const char *dav, int flags, const EricDruckParameter *druck,
                             const EricVerschluesselungsParameter *krypto, int *transfer, Puffer *rueck, Puffer *antwort)
{
    SPERREN;
    int rc = vorgang(xml, dav, flags, druck, krypto, transfer, rueck, antwort);
    protokoll("EricBearbeiteVorgang (Datenartversion %s, Flags %d): %d", dav ? dav : "-", flags, rc);
    RUECK(rc);
}

__attribute__((constructor)) static void start(void) { xmlInitParser(); }
