-- Song database copied to the device as assets/sqlite/NGLiedboek.db (SQLDBHelper, VERSION 25).
-- Psalms (type 0) and liedere (type 2) live in Song/Verse/Line, Flam songs (type 4) in the CPM
-- tables. All text below is invented sample data.
PRAGMA user_version = 25;
BEGIN;

.read songs.schema

INSERT INTO Song VALUES (1, 1, 0, 'Psalm 1'), (2, 2, 0, 'Psalm 2'), (3, 1, 2, 'Kom Sing Saam'), (4, 2, 2, 'Die Pad Vorentoe');
INSERT INTO AudioFile VALUES (1, 'ps001.mp3');

INSERT INTO Verse VALUES (1, 1, 1), (2, 1, 2), (3, 1, 3), (4, 2, 1), (5, 2, 2), (6, 3, 1), (7, 3, 2), (8, 3, 3), (9, 4, 1), (10, 4, 2), (11, 2, 3);
INSERT INTO Line (Verse_id, Line_Item) VALUES
    (1, 'Die more breek oor berg en vlakte,'), (1, 'die son skyn warm op die land;'), (1, 'ons loof die Heer met al ons krag,'), (1, 'Hy hou ons veilig in sy hand.'),
    (2, 'Die water vloei deur groen valleie,'), (2, 'die wind waai koel oor elke plaas;'), (2, 'ons harte sing van dankbaarheid'), (2, 'omdat Hy by ons bly.'),
    (3, 'Wanneer die nag oor ons kom sak,'), (3, 'brand daar nog steeds ''n helder lig;'), (3, 'ons rus in vrede tot die oggend,'), (3, 'ons oë op sy trou gerig.'),
    (4, 'Die berge staan al eeue stil,'), (4, 'hul koppe hoog teen die blou lug;'), (4, 'so staan die Here by sy volk,'),
    (5, 'Die son gaan onder in die weste,'), (5, 'die lig word sag en goud;'), (5, 'ons dank die Heer vir elke dag,'), (5, 'sy liefde word nooit oud.'),
    (11, 'Die Here waak oor dag en nag,'), (11, 'sy oog bly op ons pad;'), (11, 'ons vrees nie, want Hy is ons krag.'),
    (6, 'Kom sing saam met blye stemme,'), (6, 'die dag is vol van lied;'), (6, 'ons bring ons dank na bo'),
    (7, 'Die kinders speel op straat,'), (7, 'die ouers sit en praat;'), (7, 'die tafel is gedek'), (7, 'en niemand word vergeet.'),
    (8, 'Wanneer die dag verby is'), (8, 'en stilte oor ons kom,'), (8, 'dan sing ons nog een lied'), (8, 'tot ons almal rustig word.'),
    (9, 'Die pad loop ver en smal'), (9, 'oor heuwels en deur dal;'), (9, 'ons stap met moed vorentoe,'), (9, 'al word ons soms moeg.'),
    (10, 'By elke draai wag nuwe hoop,'), (10, 'die reis is nie alleen nie;'), (10, 'ons sê vir mekaar: hou vol,'), (10, 'die tuiste is naby.');

INSERT INTO CPMSong (Song_id, Song_Num, Song_Type, Song_Name, Song_SubTitle, Song_Key) VALUES
    (101, 1, 4, 'Lig op my Pad', 'Flam 1', 'G'), (102, 2, 4, 'Nuwe Dag', 'Flam 2', 'Bb');
INSERT INTO CPMVerse VALUES (101, 101, 1), (102, 101, 2), (103, 102, 1), (104, 102, 2), (105, 102, 3);
INSERT INTO CPMLine (Verse_id, Line_Item) VALUES
    (101, '[G]Lig op my [C]pad, [G]lig in my [D]hart,'), (101, '[G]U lei my [C]deur die [D]donker [G]nag.'), (101, '[Em]Ek loop nie [C]meer al[D]leen nie.'),
    (102, '{c:Koor}'), (102, '[C]Sing, sing, [G]sing vir die [D]Heer,'), (102, '[C]sing van sy [G]goedheid [D]telkens [G]weer.'),
    (103, '[Bb]Die son kom [Eb]op, ''n [F]nuwe [Bb]dag,'), (103, '[Bb]elke more [Eb]wys sy [F]krag.'), (103, '[Gm]Ons begin op[Eb]nuut met [F]dank.'),
    (104, '[Eb]Hande [F]op, [Bb]harte [Gm]oop,'), (104, '[Eb]ons vier die [F]lewe en die [Bb]hoop.'), (104, ''),
    (105, '[Bb]Wanneer die [Eb]aand weer [F]kom,'), (105, '[Bb]rus ons in sy [F]vrede, [Bb]stil.');
INSERT INTO CPMSearchLine (Verse_id, Line_Item) VALUES
    (101, 'Lig op my pad, lig in my hart,'), (101, 'U lei my deur die donker nag.'), (101, 'Ek loop nie meer alleen nie.'),
    (102, 'Sing, sing, sing vir die Heer,'), (102, 'sing van sy goedheid telkens weer.'),
    (103, 'Die son kom op, ''n nuwe dag,'), (103, 'elke more wys sy krag.'), (103, 'Ons begin opnuut met dank.'),
    (104, 'Hande op, harte oop,'), (104, 'ons vier die lewe en die hoop.'),
    (105, 'Wanneer die aand weer kom,'), (105, 'rus ons in sy vrede, stil.');
INSERT INTO CPMSongInfo (Song_id, Line_Item) VALUES
    (101, 'Woorde en musiek: voorbeeldteks vir toetse'), (101, 'Tema: lig en leiding'), (101, 'Gebruik: opening van die erediens');

COMMIT;
