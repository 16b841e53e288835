// Pinyin stand-in: no pinyin dictionary of a fitting size is available, so addPinyin() leaves the Chinese text as it is.
function addPinyin() {
}
