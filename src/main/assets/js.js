/* The question page's script: HtmlBuilder's markup calls check, check_radio and submit; the app
 * (WebViewProcess) calls the rest through javascript: URLs. Answers go to the app's "input" object. */
var viewMode = false;
var ASSET = "file:///android_asset/";
var ICONS = [ASSET + "icon_correct.png", ASSET + "icon_incorrect.png"];

function byId(id) { return document.getElementById(id); }
function optionImage(el) { return el.getElementsByTagName("img")[0]; }
function isMulti(el) { return optionImage(el).src.indexOf("check_box") >= 0; }

function setSelected(el, selected) {
    var img = optionImage(el);
    if (isMulti(el)) img.src = ASSET + (selected ? "check_box2.png" : "check_box1.png");
    else img.src = ASSET + (selected ? "radio_button2.png" : "radio_button1.png");
    el.setAttribute("data-selected", selected ? "1" : "0");
}

/* multiple choice: toggles the option */
function check(el) {
    if (viewMode) return;
    var selected = el.getAttribute("data-selected") == "1";
    setSelected(el, !selected);
    if (selected) input.uncheck(el.id); else input.check(el.id);
}

/* single choice and yes/no: one option of its question ("index_letter") */
function check_radio(el) {
    if (viewMode) return;
    var prefix = el.id.split("_")[0] + "_";
    var options = document.getElementsByClassName("option");
    for (var i = 0; i < options.length; i++) {
        if (options[i].id.indexOf(prefix) == 0) setSelected(options[i], false);
    }
    setSelected(el, true);
    input.check(el.id);
}

function submit() {
    if (!viewMode) input.submit();
}

/* HtmlBuilder runs this from the head: tell the app only once the body is parsed */
function loaded() {
    if (document.readyState == "loading")
        document.addEventListener("DOMContentLoaded", function () { input.loaded(); });
    else
        input.loaded();
}

function showReason() {
    byId("reason").style.display = "block";
}

/* 0 right, 1 wrong, 2 favourite */
function showFlag(flag) {
    var fc = byId("floatControl");
    fc.innerHTML = flag < 2 ? '<img src="' + ICONS[flag] + '" />' : '<span class="favour">&#9733;</span>';
    fc.style.display = "block";
}

function hideFlag() {
    byId("floatControl").style.display = "none";
}

function switchToViewMode() {
    viewMode = true;
}

function markCorrect(id) {
    var el = byId(id);
    if (el) el.className = "option correct";
}

function markIncorrect(id) {
    var el = byId(id);
    if (el) el.className = "option incorrect";
}

function markOptionSelect(id) {
    var el = byId(id);
    if (el) setSelected(el, true);
}

function getScrollInfo() {
    input.recordScrollInfo(document.body.scrollWidth, document.documentElement.clientWidth);
}
