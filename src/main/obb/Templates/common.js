/*
 * Script shared by every page of the expansion file (Templates/*.html and Agterwerk/*.html).
 * The app calls these functions by name through WebView.evaluateJavascript.
 */

/* ---------- themes: one function per MainViewActivity.Themes name ---------- */

// [background, text, accent (chords and links)]; background and text match ColorScheme.
var THEMES = {
    blackOnWhite: ['#FFFFFF', '#000000', '#1F5FA8'],
    whiteOnBlack: ['#000000', '#FFFFFF', '#FFD54F'],
    sepia:        ['#F4ECD8', '#5B4636', '#8B5A2B'],
    theme3:       ['#DDE0DF', '#034C6C', '#3D979F'],
    theme4:       ['#FAF0ED', '#383433', '#8C7F7B'],
    theme5:       ['#DDE0DF', '#474143', '#00ADA9'],
    theme6:       ['#E5E4F2', '#193559', '#5A5C9E']
};

function applyTheme(name)
{
    var t = THEMES[name];
    var s = document.documentElement.style;
    s.setProperty('--bg', t[0]);
    s.setProperty('--fg', t[1]);
    s.setProperty('--accent', t[2]);
}

function blackOnWhite() { applyTheme('blackOnWhite'); }
function whiteOnBlack() { applyTheme('whiteOnBlack'); }
function sepia() { applyTheme('sepia'); }
function theme3() { applyTheme('theme3'); }
function theme4() { applyTheme('theme4'); }
function theme5() { applyTheme('theme5'); }
function theme6() { applyTheme('theme6'); }

/* ---------- text settings ---------- */

// name: "Arial" or "Georgia"
function applyFont(name)
{
    document.body.style.fontFamily = '"' + name + '", ' + (name === 'Georgia' ? 'serif' : 'sans-serif');
}

// size: a CSS size such as "20px"
function applyFontSize(size)
{
    document.body.style.fontSize = size;
}

// align: "left", "center" or "right"
function applyTextAllignment(align)
{
    document.body.style.textAlign = align;
}

function scrollToElementWithID(id)
{
    var el = document.getElementById(id);
    if (el) el.scrollIntoView(true);
}

/* ---------- song text ---------- */

function content()
{
    return document.getElementById('content');
}

// html: ready-made HTML (verse and search pages)
function setHtmlText(html)
{
    done();
    content().innerHTML = html;
}

function setSongName(name)
{
    document.getElementById('songName').textContent = name;
}

function showChords() { document.body.classList.remove('nochords'); }
function hideChords() { document.body.classList.add('nochords'); }

/* ---------- chords ---------- */

var KEYS = ['C', 'C#', 'D', 'Eb', 'E', 'F', 'F#', 'G', 'Ab', 'A', 'Bb', 'B'];
var NOTES = { C: 0, D: 2, E: 4, F: 5, G: 7, A: 9, B: 11 };

// "C", "F#", "Bb" -> 0..11, or -1
function noteIndex(note)
{
    var n = NOTES[note.charAt(0)];
    if (n === undefined) return -1;
    if (note.charAt(1) === '#') n++;
    else if (note.charAt(1) === 'b') n--;
    return (n + 12) % 12;
}

// semitones up from key "from" to key "to" ("A", "Am", "Eb"); 0 if either is not a key
function keyShift(from, to)
{
    var a = /^[A-G][#b]?/.exec(from || '');
    var b = /^[A-G][#b]?/.exec(to || '');
    if (!a || !b) return 0;
    return (noteIndex(b[0]) - noteIndex(a[0]) + 12) % 12;
}

// "F#m7" up 2 -> "Abm7", "G/B" up 2 -> "A/C#"; anything else is returned unchanged
function transposeChord(chord, shift)
{
    var m = /^([A-G][#b]?)(.*?)(?:\/([A-G][#b]?))?$/.exec(chord);
    if (!m || !shift) return chord;
    var out = KEYS[(noteIndex(m[1]) + shift) % 12] + m[2];
    if (m[3]) out += '/' + KEYS[(noteIndex(m[3]) + shift) % 12];
    return out;
}

// "[C]Wo[G]rd" -> [{chord:'C', text:'Wo'}, {chord:'G', text:'rd'}]
function parseChordLine(line)
{
    var segs = [], re = /\[([^\]]*)\]/g, pos = 0, chord = '', m;
    while ((m = re.exec(line)) !== null) {
        var text = line.substring(pos, m.index);
        if (chord || text) segs.push({ chord: chord, text: text });
        chord = m[1];
        pos = re.lastIndex;
    }
    var rest = line.substring(pos);
    if (chord || rest || !segs.length) segs.push({ chord: chord, text: rest });
    return segs;
}

function esc(s)
{
    return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
}

// one ChordPro line -> HTML: a directive, a plain line, or chord-over-text segments
function renderLine(line, shift)
{
    var d = /^\s*\{(\w+)(?::(.*))?\}\s*$/.exec(line);
    if (d) {
        var arg = esc((d[2] || '').trim());
        switch (d[1]) {
            case 't': case 'title': return '<h1 id="songName">' + arg + '</h1>';
            case 'st': case 'subtitle': return '<h2>' + arg + '</h2>';
            case 'c': case 'ci': case 'comment': return '<div class="comment">' + arg + '</div>';
            default: return '';
        }
    }
    var segs = parseChordLine(line);
    if (segs.length === 1 && !segs[0].chord) return '<div class="line">' + (esc(line) || '&nbsp;') + '</div>';
    var html = '<div class="line">';
    for (var i = 0; i < segs.length; i++) {
        html += '<span class="seg"><span class="chord">' + (esc(transposeChord(segs[i].chord, shift)) || '&nbsp;')
            + '</span><span class="lyric">' + (esc(segs[i].text) || '&nbsp;') + '</span></span>';
    }
    return html + '</div>';
}

// lines: array of ChordPro lines; shift: semitones
function setChordLines(lines, shift)
{
    var html = '';
    for (var i = 0; i < lines.length; i++) html += renderLine(lines[i], shift) + '\n';
    done();
    content().innerHTML = html;
}

// text: ChordPro lines each ended by "\n" (Flam pages)
function setChordProText(text, shift)
{
    setChordLines(text.replace(/\r/g, '').replace(/\n$/, '').split('\n'), shift);
}

/* ---------- find in page ---------- */

var found = { word: null, marks: [], cur: -1 };

function textNodes(node, list)
{
    for (var c = node.firstChild; c; c = c.nextSibling) {
        if (c.nodeType === 3) list.push(c);
        else if (c.nodeType === 1 && c.nodeName !== 'SCRIPT' && c.nodeName !== 'STYLE') textNodes(c, list);
    }
    return list;
}

// wraps every case-insensitive match of word in <span class="found">; returns the spans
function highlight(word)
{
    var lw = word.toLowerCase(), marks = [], nodes = textNodes(document.body, []);
    for (var n = 0; n < nodes.length; n++) {
        var text = nodes[n].nodeValue, low = text.toLowerCase(), i = low.indexOf(lw), pos = 0;
        if (i < 0) continue;
        var frag = document.createDocumentFragment();
        while (i >= 0) {
            frag.appendChild(document.createTextNode(text.substring(pos, i)));
            var mark = document.createElement('span');
            mark.className = 'found';
            mark.appendChild(document.createTextNode(text.substr(i, word.length)));
            frag.appendChild(mark);
            marks.push(mark);
            pos = i + word.length;
            i = low.indexOf(lw, pos);
        }
        frag.appendChild(document.createTextNode(text.substring(pos)));
        nodes[n].parentNode.replaceChild(frag, nodes[n]);
    }
    return marks;
}

// moves the current match by dir (1 or -1); a new word is highlighted first (earlier words stay
// highlighted until done()); returns "current;total"
function move(word, dir)
{
    if (!word) return '0;0';
    if (word !== found.word) {
        found = { word: word, marks: highlight(word), cur: dir > 0 ? -1 : 0 };
    }
    var n = found.marks.length;
    if (!n) return '0;0';
    if (found.cur >= 0) found.marks[found.cur].classList.remove('current');
    found.cur = (found.cur + dir + n) % n;
    var mark = found.marks[found.cur];
    mark.classList.add('current');
    if (mark.scrollIntoView) mark.scrollIntoView({ block: 'center' });
    return (found.cur + 1) + ';' + n;
}

function findit(word) { return move(word, 1); }
function findprev(word) { return move(word, -1); }

// removes every highlight
function done()
{
    var marks = document.querySelectorAll('span.found');
    for (var i = 0; i < marks.length; i++) {
        var m = marks[i], p = m.parentNode;
        while (m.firstChild) p.insertBefore(m.firstChild, m);
        p.removeChild(m);
    }
    document.body.normalize();
    found = { word: null, marks: [], cur: -1 };
}
