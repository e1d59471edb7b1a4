function $(id) { return document.getElementById(id); }
function c_(element) { return element.closest('.component') || element.closest('.dialog_body') || document.body; }
Element.prototype.set = function(name, value) { this.setAttribute(name, value); return this; };
Element.prototype.replace = function(url) {
	var element = this;
	if (url) element._url = url; else url = element._url || element.dataset.url;
	var xhr = new XMLHttpRequest();
	xhr.open('GET', url);
	xhr.onload = function() { element.innerHTML = xhr.responseText; init_content(element); };
	xhr.send();
	return this;
};
document.addEvent = function(type, fn) { document.addEventListener(type == 'domready' ? 'DOMContentLoaded' : type, fn); };
function init_content(element) {
	element.querySelectorAll('script').forEach(function(s) { eval(s.textContent); });
	element.querySelectorAll('.tabs').forEach(function(tabs) {
		if (tabs._init) return;
		tabs._init = true;
		var panels = Array.prototype.filter.call(tabs.children, function(c) { return c.classList.contains('tab_panel'); });
		var nav = document.createElement('ul');
		nav.className = 'nav nav-tabs';
		panels.forEach(function(panel) {
			var li = document.createElement('li'), a = document.createElement('a');
			a.href = '#';
			a.textContent = panel.dataset.label;
			a.onclick = function() { panels.forEach(function(p, i) { p.style.display = p == panel ? '' : 'none'; nav.children[i].className = p == panel ? 'active' : ''; }); return false; };
			li.appendChild(a);
			nav.appendChild(li);
		});
		tabs.insertBefore(nav, tabs.firstChild);
		if (panels.length) nav.children[tabs.dataset.start == 'last' ? panels.length - 1 : 0].firstChild.onclick();
	});
}
document.addEventListener('DOMContentLoaded', function() { init_content(document.body); });
function XHR_post(url, body, callback) {
	var xhr = new XMLHttpRequest();
	xhr.open('POST', url);
	xhr.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
	if (typeof body == 'string') xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	xhr.onload = function() {
		if (xhr.status == 200) { if (callback) callback(xhr.responseText); }
		else dialog_alert('', xhr.responseText);
	};
	xhr.send(body);
}
function Dialog(options) {
	this.options = options;
	this.owner = options.owner;
	var overlay = this.element = document.createElement('div');
	overlay.className = 'dialog_overlay';
	var box = document.createElement('div');
	box.className = 'dialog';
	if (options.width) box.style.width = options.width;
	box.innerHTML = '<div class="dialog_title">' + (options.title || '') + '</div><div class="dialog_body"></div><div class="dialog_buttons"></div>';
	overlay.appendChild(box);
	document.body.appendChild(overlay);
	Dialog.stack.push(this);
	var dialog = this, body = box.querySelector('.dialog_body'), buttons = box.querySelector('.dialog_buttons');
	function button(text, click) { var b = document.createElement('button'); b.className = 'btn btn-default'; b.textContent = text; b.onclick = click; buttons.appendChild(b); }
	if (options.ok) button(options.ok.text || 'ok', options.ok.click || function() { var form = body.querySelector('form'); if (form && form.onsubmit) form.onsubmit(); else dialog.close(); });
	if (options.cancel) button('cancel', function() { dialog.close(); });
	if (options.url) body.replace(options.url);
	else if (options.html) { body.innerHTML = options.html; button('ok', function() { dialog.close(); }); }
}
Dialog.stack = [];
Dialog.top = function() { return Dialog.stack[Dialog.stack.length - 1]; };
Dialog.prototype.contains = function(element) { return this.element.contains(element); };
Dialog.prototype.close = function() {
	Dialog.stack.splice(Dialog.stack.indexOf(this), 1);
	this.element.remove();
	if (this.options.on_close) this.options.on_close();
};
function dialog_alert(title, text) { new Dialog({title: title, html: text}); }
function view_submit(form) {
	XHR_post(form.getAttribute('action'), new FormData(form), function() {
		var dialog = Dialog.top();
		if (form.dataset.onSuccess) eval(form.dataset.onSuccess);
		if (dialog && dialog.contains(form) && /_FORM/.test(dialog.options.url)) {
			dialog.close();
			if (dialog.owner && dialog.owner.replace) dialog.owner.replace();
		} else {
			var c = c_(form);
			c.replace(c.dataset.url);
		}
	});
	return false;
}
function view_delete(element, view, id) {
	if (!confirm('delete?')) return;
	XHR_post(context + '/db', 'db_cmd=delete&db_view_def=' + encodeURIComponent(view) + '&db_key_value=' + id, function() { var c = c_(element); c.replace(); });
}
function form_post(form) {
	XHR_post(form.getAttribute('action'), new FormData(form), function(text) { eval(text); });
	return false;
}
